/*
 * Keeps a cache of loaded Google Mobile Ads rewarded ads by walking a waterfall of ad units, one
 * load at a time, and shows the cached ad with the lowest priority number. initData builds the
 * waterfall from a ';'-separated string. initCampaign builds it from primary and secondary config
 * sets. updateConfig and switchToSecondaryIfNeeded replace it later through applyVideoConfigs,
 * which registers the list with the shared AdCallbackHolder and restarts the walk.
 * requestRewardedAds, on the game thread, marks a load as in flight and waits 750 ms;
 * tmpRequestRewardedAds then loads the current unit on the UI thread, and its callbacks either
 * cache the ad or advance the index and schedule a retry through startVideoAdTimer. Every
 * asynchronous callback checks the holder's lifecycle and config tokens, so results from a
 * released manager or a replaced list are dropped or trigger a fresh load. All state is static: an
 * init method must run before requests, and release ends the lifecycle.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.app.Activity;
import android.os.Bundle;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.DeviceMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.config.AdConfigSet;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteLogs;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteResolver;
import com.fenvotor.game.sdklibrary.tools.ad.config.ParsedAdConfig;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobVideoAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallAdBaseItem;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * Rewarded 激励広告キャッシュ管理
 */
public abstract class RewardedAdManager {

    /**
     * Log tag, also passed to AdTaskScheduler with every delayed task this class schedules.
     */
    private static final String TAG = "VideoAd";
    /**
     * Passed as the first flag to both AdDisplayRules.canDisplay calls, so it takes part in the
     * initial campaign choice and in every later switch check.
     */
    private static final boolean CAMPAIGN_SECONDARY_FOLLOW_ENABLED = false;
    /**
     * Memory threshold compared with DeviceMgr.getTotalMemory(); a device at or below 2048 counts
     * as middle memory and gets highStr as its fallback item, any larger device gets lowStr.
     */
    private static final int MIDDLE_MEMORY_DEVICE_MB = 2048;

    /**
     * Shared token holder: the init methods start its lifecycle and release ends it, and
     * currentRequest() tags each load so later callbacks can test isSameLifecycle and
     * isCurrentConfig.
     */
    private static final AdCallbackHolder mConfigState = new AdCallbackHolder();
    /**
     * Trigger label written into each config decision log: "initial" after init, the caller's
     * trigger after updateConfig, and "secondary_condition" after a switch.
     */
    private static String mConfigTrigger = "initial";

    /**
     * Metadata of the config in force; applyVideoConfigs passes its origin and label to
     * applyConfig and logs it, and uses an empty "campaign" selection while it is null.
     */
    private static ParsedAdConfig mConfigSelection;

    /**
     * Cache of loaded ads. Copy-on-write, so the UI-thread load and show callbacks can add and
     * remove entries while getShowVideoAdContainer iterates over the list.
     */
    private static List<CachedRewardedAd> mVideoAdContainerList = new CopyOnWriteArrayList<>();

    /**
     * Minimum spacing in milliseconds between loads while an ad is already cached;
     * requestRewardedAds returns early inside this window.
     */
    private static int mLoadVideoAdInterval = 3000;

    /**
     * Activity
     * アプリケーションのActivity。
     */
    private static Activity mAppActivity = null;

    /**
     * 最大请求次数列表，[0] 为每个广告单元的最大请求次数
     */
    private static final int[] MAX_TRY_TIMES_LIST = {1, 5};

    /**
     * Retry delay after a failed load, 15 000 ms; onAdFailedToLoad uses 0 instead for a no-fill
     * error while the network is connected.
     */
    private static int mFailRequestDelayTime = 15 * 1000;
    /**
     * Waterfall in request order. mAdUnitIdIndex points into it, and mAdUnitIdCount holds its size
     * after each init or accepted apply.
     */
    private static List<AdmobWaterfallContainer.WaterfallAdConfig> mVideoAdUnitIdList = new ArrayList<>();
    /**
     * Token of the load now in flight. Callbacks clear the loading state only when they still hold
     * this exact token, so a late callback from an older request cannot clear the flag of a newer
     * one.
     */
    private static AdCallbackHolder.AdCallback mActiveRequest;
    /**
     * Set by requestRewardedAds; applyVideoConfigs starts loading a newly accepted list at once
     * only when this is true. Both init methods and release reset it.
     */
    private static boolean mLoadRequested = false;
    /**
     * Selection for the secondary config, stored by updateConfig and promoted to mConfigSelection
     * when switchToSecondaryIfNeeded switches.
     */
    private static ParsedAdConfig mSecondarySelection;
    /**
     * Time when the last load was issued; feeds the load-time analytics and the
     * mLoadVideoAdInterval check.
     */
    private static long mLoadVideoAdTime = new Date().getTime();
    /**
     * Scene passed to showRewardedAd, handed to the listener in onAdShow and onUserEarnedReward.
     */
    private static String mEventName = "";
    /**
     * Reward string from showRewardedAd, split on ';' into scene, type and id when the reward is
     * granted.
     */
    private static String mRevenueValueList = "";
    /**
     * Position in mVideoAdUnitIdList of the unit to load next; it may equal mAdUnitIdCount, and
     * the getters treat that as "no unit".
     */
    private static int mAdUnitIdIndex = 0;
    private static int mAdUnitIdCount = 0;
    /**
     * Raised on each accepted config and on release. Load callbacks capture it: a match means the
     * same list is still active, so the index may be reset or advanced; a mismatch means a newer
     * list replaced it.
     */
    private static int mConfigGeneration = 0;
    /**
     * Fallback item picked by device memory; updateConfig appends it to lists built from remote
     * config sets.
     */
    private static String mGuaranteeConfig = "";
    /**
     * Handle of the pending retry timer. startVideoAdTimer cancels the old handle before it stores
     * a new one, so at most one is held at a time.
     */
    private static ScheduledFuture<?> mVideoAdsTimer = null;
    /**
     * Set by onUserEarnedReward; on dismissal it decides between the viewed and the canceled
     * callback, and is then reset.
     */
    private static boolean mIsRewardVideoAdsWatched = false;
    /**
     * In-flight flag. It is set in requestRewardedAds and cleared by the owning load callback, by
     * a config change seen before loading, by an empty list or by an exception.
     */
    private static boolean mIsRequestVideoAdsLoad = false;
    /**
     * Consecutive failures on the current unit; once it reaches MAX_TRY_TIMES_LIST[0] the index
     * advances and the count restarts at 0.
     */
    private static int mIndexLoadTimes = 0;
    /**
     * Volatile because the UI thread writes it and other threads read it. It stays true one second
     * longer than mIsRealShowingAd after an ad closes.
     */
    private static volatile boolean mIsShowingAd = false;
    private static volatile boolean mIsRealShowingAd = false;
    /**
     * initData path only: rcStr with the fallback item appended. The campaign path sets it to "",
     * so updateConfig's local branch then yields an empty config set.
     */
    private static String mConfigStr = "";

    /**
     * Lists built at campaign init or by updateConfig. The primary list is applied first;
     * switchToSecondaryIfNeeded applies the secondary one.
     */
    private static List<AdmobWaterfallContainer.WaterfallAdConfig> mFrozenPrimaryConfigs = new ArrayList<>();
    private static List<AdmobWaterfallContainer.WaterfallAdConfig> mFrozenSecondaryConfigs = new ArrayList<>();
    /**
     * Switch rule used by canDisplay; the default applies until initCampaign or updateConfig
     * supplies one.
     */
    private static SwitchCondition mSwitchCondition = SwitchCondition.defaultCondition();
    /**
     * True once the secondary list has been applied. It is passed to canDisplay, so the switch
     * rule can see that a switch already happened.
     */
    private static boolean mProfileSwitched = false;
    /**
     * Context for campaign route logs; initData sets it to null.
     */
    private static CampaignAdRouteLogs.CampaignRouteContext mCampaignRouteLogContext = null;

    /**
     * Receives load, show and reward events on the GL thread. Callers null-check it because
     * release clears it.
     */
    private static AdmobVideoAdTrackListener mVideoAdTrackListener = null;

    /**
     * While true, requestRewardedAds and the retry timer do not load; they re-check every 5
     * seconds.
     */
    private static boolean mPauseRequestAd = false;

    // 供回调类使用的访问方法
    static AdCallbackHolder getConfigState() {
        return mConfigState;
    }

    static String getEventName() {
        return mEventName;
    }

    static int getFailRequestDelayTime() {
        return mFailRequestDelayTime;
    }

    static int getIndexLoadTimes() {
        return mIndexLoadTimes;
    }

    static boolean isRewardVideoAdsWatched() {
        return mIsRewardVideoAdsWatched;
    }

    static long getLoadVideoAdTime() {
        return mLoadVideoAdTime;
    }

    static String getRevenueValueList() {
        return mRevenueValueList;
    }

    /**
     * Returns the live cache list, not a copy, so callbacks that add or remove through it change
     * the cache directly.
     */
    static List getVideoAdContainerList() {
        return mVideoAdContainerList;
    }

    static AdmobVideoAdTrackListener getVideoAdTrackListener() {
        return mVideoAdTrackListener;
    }

    static void setActiveRequest(AdCallbackHolder.AdCallback activeRequest) {
        mActiveRequest = activeRequest;
    }

    static void setAdUnitIdIndex(int adUnitIdIndex) {
        mAdUnitIdIndex = adUnitIdIndex;
    }

    static void setEventName(String eventName) {
        mEventName = eventName;
    }

    static void setIndexLoadTimes(int indexLoadTimes) {
        mIndexLoadTimes = indexLoadTimes;
    }

    static void setRealShowingAd(boolean isRealShowingAd) {
        mIsRealShowingAd = isRealShowingAd;
    }

    static void setRequestVideoAdsLoad(boolean isRequestVideoAdsLoad) {
        mIsRequestVideoAdsLoad = isRequestVideoAdsLoad;
    }

    static void setRewardVideoAdsWatched(boolean isRewardVideoAdsWatched) {
        mIsRewardVideoAdsWatched = isRewardVideoAdsWatched;
    }

    static void setShowingAd(boolean isShowingAd) {
        mIsShowingAd = isShowingAd;
    }

    static void setLoadVideoAdTime(long loadVideoAdTime) {
        mLoadVideoAdTime = loadVideoAdTime;
    }

    static void setRevenueValueList(String revenueValueList) {
        mRevenueValueList = revenueValueList;
    }

    /**
     * Package-level wrappers that let callback classes reach the private helpers below.
     */
    static void attachCallbacks(CachedRewardedAd adContainer) {
        attachRewardedAdCallbacks(adContainer);
    }

    static void scheduleResetShowingAd() {
        delayResetIsShowingAd();
    }

    static CachedRewardedAd getCurrentVideoAdEntry() {
        return getShowVideoAdContainer();
    }

    static boolean isCurrentRequestGam() {
        return isCurVideoAdManagerRequest();
    }

    static int[] getMaxTryTimesList() {
        return MAX_TRY_TIMES_LIST;
    }

    static AdCallbackHolder.AdCallback getActiveRequest() {
        return mActiveRequest;
    }

    static int getAdUnitIdCount() {
        return mAdUnitIdCount;
    }

    static int getAdUnitIdIndex() {
        return mAdUnitIdIndex;
    }

    static Activity getAppActivity() {
        return mAppActivity;
    }

    static int getConfigGeneration() {
        return mConfigGeneration;
    }

    /**
     * Both hooks do nothing; request pausing is controlled only through pauseRequestAd,
     * resumeRequestAd and release.
     */
    public static void onPause() {
    }

    public static void onResume() {
    }

    /**
     * 広告設定の初期化(コード初期化)
     * @param activity Activity
     * @param rcStr 広告設定リスト
     * @param listener 広告呼出し接続リスナー
     */
    public static void initData(Activity activity, String rcStr, String lowStr, String highStr, AdmobVideoAdTrackListener listener) {
        // Builds the waterfall from rcStr plus a fallback item and registers it with the holder
        // directly, without going through applyVideoConfigs. The generation and the timer are
        // therefore left unchanged, and no load starts here.
        ToolsLogUtils.i(TAG, "initData");
        AdCallbackHolder callbackHolder = getConfigState();
        // A new lifecycle makes every callback from earlier loads fail isSameLifecycle, so their
        // results are discarded.
        callbackHolder.startLifecycle();
        mConfigTrigger = "initial";
        mConfigSelection = null;
        mSecondarySelection = null;
        mLoadRequested = false;
        mActiveRequest = null;
        mIsRequestVideoAdsLoad = false;
        // lowStr and highStr are both fallback items; the device's memory decides which one is
        // kept.
        mGuaranteeConfig = isMiddleMemoryDevice() ? highStr : lowStr;
        AdEventLogger.logStage(
                "guarantee_config",
                "选择激励广告的本地兜底配置",
                "format=rewarded,source=code_local,config=" + mGuaranteeConfig);
        mAppActivity = activity;
        mConfigStr = rcStr;

        // Clearing the campaign lists makes a later updateConfig without a remote value fall into
        // the branch that parses mConfigStr.
        mFrozenPrimaryConfigs = new ArrayList<>();
        mFrozenSecondaryConfigs = new ArrayList<>();
        mSwitchCondition = SwitchCondition.defaultCondition();
        mProfileSwitched = false;
        mCampaignRouteLogContext = null;

        // 将兜底配置拼接至广告设置
        if (!isMiddleMemoryDevice()) {
            mConfigStr += lowStr;
        } else {
            mConfigStr += highStr;
        }

        // 设定广告接続リスナー
        mVideoAdTrackListener = listener;

        // 根据设置生成ad mediation 队列
        initVideoAdUnitIdList();

        // 以本地代码配置激活配置状态
        callbackHolder.applyConfig(
                AdmobWaterfallContainer.toConfigString(mVideoAdUnitIdList),
                "code_local",
                "rewarded_local");
    }

    /**
     * 广告配置初始化(Campaign路线)
     * @param activity Activity
     * @param formatPair 首选/次选广告配置
     * @param switchCondition 切换条件
     * @param listener 广告呼出し接続リスナー
     */
    public static void initCampaign(
            Activity activity,
            CampaignAdRouteResolver.FormatPair formatPair,
            SwitchCondition switchCondition,
            String defaultCountry,
            String lowStr,
            String highStr,
            int appLaunchCount,
            int dayInitLaunchCount,
            AdmobVideoAdTrackListener listener) {
        // Wraps the format pair in a "rewarded" log context and delegates to initCampaignData with
        // its primary and secondary config sets.
        CampaignAdRouteLogs.CampaignRouteContext context =
                new CampaignAdRouteLogs.CampaignRouteContext(defaultCountry, "rewarded", formatPair);
        initCampaignData(activity, formatPair.primaryConfig, formatPair.secondaryConfig, switchCondition, lowStr, highStr,
                appLaunchCount, dayInitLaunchCount, listener, context);
    }

    /**
     * 激励广告Campaign初始化
     * @param activity Activity
     * @param primaryConfig 首选广告配置
     * @param secondaryConfig 次选广告配置
     * @param switchCondition 切换条件
     * @param listener 广告呼出し接続リスナー
     * @param context Campaign日志上下文
     */
    private static void initCampaignData(
            Activity activity,
            AdConfigSet primaryConfig,
            AdConfigSet secondaryConfig,
            SwitchCondition switchCondition,
            String lowStr,
            String highStr,
            int appLaunchCount,
            int dayInitLaunchCount,
            AdmobVideoAdTrackListener listener,
            CampaignAdRouteLogs.CampaignRouteContext context) {
        // Like initData, this resets state and starts a new lifecycle. It then builds a primary
        // and a secondary list, each ending with the memory-chosen fallback item, and applies one
        // of them through applyVideoConfigs.
        ToolsLogUtils.i(TAG, "initData Campaign route");
        AdCallbackHolder callbackHolder = getConfigState();
        callbackHolder.startLifecycle();
        mConfigTrigger = "initial";
        mConfigSelection = null;
        mSecondarySelection = null;
        mLoadRequested = false;
        mActiveRequest = null;
        mIsRequestVideoAdsLoad = false;
        mGuaranteeConfig = isMiddleMemoryDevice() ? highStr : lowStr;
        AdEventLogger.logStage(
                "guarantee_config",
                "选择激励广告的本地兜底配置",
                "format=rewarded,source=code_local,config=" + mGuaranteeConfig);
        mAppActivity = activity;
        // Empty local string: on this path the campaign lists stand in for the local config.
        mConfigStr = "";
        mVideoAdTrackListener = listener;
        // A null condition is replaced by the default, so canDisplay always receives a condition
        // object.
        mSwitchCondition = switchCondition == null ? SwitchCondition.defaultCondition() : switchCondition;
        mProfileSwitched = false;
        mCampaignRouteLogContext = context;

        // 按设备内存选择兜底配置
        String guaranteeConfig = isMiddleMemoryDevice() ? highStr : lowStr;
        mFrozenPrimaryConfigs = buildVideoConfigs(primaryConfig, guaranteeConfig);
        // A missing secondary config gives an empty list, which makes canDisplay's "has secondary"
        // flag false.
        mFrozenSecondaryConfigs = secondaryConfig == null
                ? new ArrayList<AdmobWaterfallContainer.WaterfallAdConfig>()
                : buildVideoConfigs(secondaryConfig, guaranteeConfig);

        // mProfileSwitched is false at this point; when the rule allows display for these launch
        // counts, the secondary list is applied from the start.
        if (AdDisplayRules.canDisplay(
                CAMPAIGN_SECONDARY_FOLLOW_ENABLED,
                false,
                !mFrozenSecondaryConfigs.isEmpty(),
                mSwitchCondition,
                appLaunchCount,
                dayInitLaunchCount)) {
            mProfileSwitched = true;
            applyVideoConfigs(mFrozenSecondaryConfigs);
        } else {
            applyVideoConfigs(mFrozenPrimaryConfigs);
        }
        // Logs which profile was chosen along with the launch counts that decided it.
        logCampaignRoute(CampaignAdRouteLogs.buildInitialRouteLogs(
                mCampaignRouteLogContext,
                mProfileSwitched ? "secondary" : "primary",
                appLaunchCount,
                dayInitLaunchCount));
    }


    private static void logCampaignRoute(List<String> logs) {
        // Writes each prebuilt route log line at info level.
        for (String log : logs) {
            ToolsLogUtils.i(TAG, log);
        }
    }

    /**
     * 根据远程路由结果更新广告配置，无有效远程配置时回退到本地配置
     */
    public static void updateConfig(
            CampaignAdRouteResolver.FormatPair formatPair,
            SwitchCondition switchCondition,
            String resolvedCountry,
            String trigger,
            int appLaunchCount,
            int dayInitLaunchCount) {
        // Picks the new config set. A remote primary value wins. With no value while campaign
        // lists exist, the current config is kept and only a rejection is logged. Otherwise
        // mConfigStr is parsed. A null set is logged as rejected; any other set is built into a
        // list and applied.
        AdConfigSet configSet;
        String source;
        String value;
        // A remote value counts only when its raw value is non-null and non-empty.
        if (formatPair != null && formatPair.primary.rawValue != null && !formatPair.primary.rawValue.isEmpty()) {
            // The switch condition is replaced even when the primary config set turns out null
            // below.
            mSwitchCondition = switchCondition;
            configSet = formatPair.primaryConfig;
            // For remote_config sources the real source is looked up from the display value; other
            // source names are used as they are.
            source = formatPair.primary.source.equals("remote_config")
                    ? RemoteConfigMgr.getSource(formatPair.primary.displayValue)
                    : formatPair.primary.source;
            value = formatPair.primary.displayValue;
            // With a null set the campaign lists are not rebuilt, and the method later logs a
            // rejection and returns.
            if (configSet != null) {
                AdConfigSet secondaryConfig = formatPair.secondaryConfig;
                // Stored so that a later switch to the secondary list also switches the logged
                // selection.
                mSecondarySelection = secondaryConfig == null
                        ? null
                        : ParsedAdConfig.of(secondaryConfig, formatPair.secondary.source.equals("remote_config")
                                ? RemoteConfigMgr.getSource(formatPair.secondary.displayValue)
                                : formatPair.secondary.source, formatPair.secondary.displayValue, resolvedCountry);
                // Both lists are rebuilt from the remote sets, with the memory-based fallback item
                // at the end of each.
                mFrozenPrimaryConfigs = buildVideoConfigs(formatPair.primaryConfig, mGuaranteeConfig);

                mFrozenSecondaryConfigs = formatPair.secondaryConfig == null
                        ? new ArrayList<AdmobWaterfallContainer.WaterfallAdConfig>()
                        : buildVideoConfigs(formatPair.secondaryConfig, mGuaranteeConfig);
                // Reset so switchToSecondaryIfNeeded can switch again against the new lists.
                mProfileSwitched = false;

            }
        } else if (!mFrozenPrimaryConfigs.isEmpty()) {
            ParsedAdConfig parsedConfig = ParsedAdConfig.of(null, "remote", "rewarded", resolvedCountry);
            AdCallbackHolder callbackHolder = getConfigState();
            AdEventLogger.logConfigDecision("rewarded", trigger, parsedConfig, callbackHolder.currentRequest().configId,
                    "rejected", callbackHolder.getRevision());
            return;
        } else {
            // A blank mConfigStr gives an empty set rather than a parse of "".
            configSet = mConfigStr.trim().isEmpty() ? AdConfigSet.empty() : AdConfigSet.parse(mConfigStr, AdConfigSet.AdListFormat.REWARDED);
            source = "code_local";
            value = "rewarded_local";
        }
        // Trigger and selection are recorded before the null check, so the rejection log below
        // carries them.
        mConfigTrigger = trigger;
        mConfigSelection = ParsedAdConfig.of(configSet, source, value, resolvedCountry);
        // Reached only when the remote branch had a null primary set; the other two branches
        // always produce a set.
        if (configSet == null) {
            AdCallbackHolder callbackHolder = getConfigState();
            AdEventLogger.logConfigDecision("rewarded", trigger, mConfigSelection, callbackHolder.currentRequest().configId,
                    "rejected", callbackHolder.getRevision());
            return;
        }
        // No fallback is added for the local string, because initData already appended one to it.
        // Example: a remote primary with units u1 and u2 becomes [u1, u2, fallback].
        applyVideoConfigs(buildVideoConfigs(configSet, formatPair == null || "code_local".equals(source) ? "" : mGuaranteeConfig));
    }

    /**
     * 满足切换条件时切换到次选广告配置
     */
    public static synchronized void switchToSecondaryIfNeeded(int appLaunchCount, int dayInitLaunchCount) {
        // Runs only while the rule allows it, taking into account whether a switch already
        // happened and whether a secondary list exists. Synchronized on the class, like
        // applyVideoConfigs, so a switch and an apply cannot interleave.
        if (!AdDisplayRules.canDisplay(
                CAMPAIGN_SECONDARY_FOLLOW_ENABLED,
                mProfileSwitched,
                !mFrozenSecondaryConfigs.isEmpty(),
                mSwitchCondition,
                appLaunchCount,
                dayInitLaunchCount)) {
            return;
        }
        // Marked before applying, so a repeat call sees the switch even when applyConfig reports
        // the list unchanged.
        mProfileSwitched = true;
        mConfigTrigger = "secondary_condition";
        // initCampaignData leaves mSecondarySelection null, so a switch made right after campaign
        // init keeps the current selection for logging.
        if (mSecondarySelection != null) {
            mConfigSelection = mSecondarySelection;
        }
        // The frozen secondary list is applied as it was built; it is not rebuilt here.
        applyVideoConfigs(mFrozenSecondaryConfigs);
        logCampaignRoute(CampaignAdRouteLogs.buildSwitchRouteLogs(
                mCampaignRouteLogContext,
                appLaunchCount,
                dayInitLaunchCount));
    }

    /**
     * Serializes the list and offers it to the holder. When the holder accepts, the list is
     * installed, the walk restarts at index 0, the generation rises, and loading restarts if ads
     * were requested and no load is in flight.
     */
    private static synchronized void applyVideoConfigs(List<AdmobWaterfallContainer.WaterfallAdConfig> configs) {
        // This string is the identity the holder compares, and its hash prefix is attached to the
        // logged selection.
        String sourceStr = AdmobWaterfallContainer.toConfigString(configs);
        AdCallbackHolder callbackHolder = getConfigState();
        // Captured before applyConfig, so the log shows the request token that the new config
        // replaces.
        String requestSource = callbackHolder.currentRequest().configId;
        ParsedAdConfig selection = mConfigSelection == null
                ? ParsedAdConfig.of(AdConfigSet.empty(), "campaign", "", "")
                : mConfigSelection;
        selection = selection.withContentHash(ParsedAdConfig.hashPrefix(sourceStr));
        // The return value decides everything below; the log reports "applied" or "unchanged".
        boolean accepted = callbackHolder.applyConfig(sourceStr, selection.origin, selection.label);
        AdEventLogger.logConfigDecision("rewarded", mConfigTrigger, selection, requestSource,
                accepted ? "applied" : "unchanged", callbackHolder.getRevision());
        // Unchanged config: the list, index, failure count and any pending timer are kept.
        if (!accepted) {
            return;
        }
        // The pending timer belongs to the old config token and would do nothing anyway.
        cancelVideoAdTimer();
        // Copied so the active list is a separate object from the frozen list passed in.
        mVideoAdUnitIdList = new ArrayList<>(configs);
        mAdUnitIdIndex = 0;
        mAdUnitIdCount = mVideoAdUnitIdList.size();
        mIndexLoadTimes = 0;
        // Load callbacks that captured the old generation will neither reset nor advance the new
        // list's index.
        mConfigGeneration++;
        AdEventLogger.logStage(
                "config_ready",
                "激励广告新列表已就绪",
                "format=rewarded,revision=" + callbackHolder.getRevision()
                        + ",count=" + mAdUnitIdCount
                        + ",index=" + mAdUnitIdIndex
                        + ",loading=" + mIsRequestVideoAdsLoad
                        + ",cached=" + mVideoAdContainerList.size()
                        + ",load_requested=" + mLoadRequested);
        ToolsLogUtils.i(TAG, "applyVideoConfigs count=" + mAdUnitIdCount);
        // When a load is in flight, nothing starts here; that load's callback sees an old config
        // and calls scheduleLoad(0) itself.
        if (mLoadRequested && !mIsRequestVideoAdsLoad) {
            scheduleLoad(0);
        }
    }

    /**
     * Turns each config entry into a rewarded waterfall item and appends the parsed fallback item.
     * A null set or an unparsable fallback just leaves those items out. Example: entries (priority
     * 1, u1) and (priority 2, u2) plus a valid fallback give three items in that order.
     */
    private static List<AdmobWaterfallContainer.WaterfallAdConfig> buildVideoConfigs(
            AdConfigSet configSet, String defaultConfig) {
        List<AdmobWaterfallContainer.WaterfallAdConfig> configs = new ArrayList<>();
        if (configSet != null) {
            for (AdConfigSet.AdListEntry entry : configSet.getEntries()) {
                AdmobWaterfallContainer.WaterfallAdConfig adUnitInfo =
                        new AdmobWaterfallContainer.WaterfallAdConfig();
                adUnitInfo.adType = AdmobWaterfallContainer.AdType.RewardAd;
                // Entries whose networkType is 12 are flagged isGam and loaded with an
                // AdManagerAdRequest.
                adUnitInfo.isGam = entry.networkType == 12;
                adUnitInfo.priority = entry.priority;
                adUnitInfo.adUnitId = entry.adUnitId;
                configs.add(adUnitInfo);
            }
        }
        AdmobWaterfallContainer.WaterfallAdConfig guarantee =
                AdmobWaterfallContainer.parseConfigItem(defaultConfig);
        // An empty or malformed fallback string parses to null and adds nothing.
        if (guarantee != null) configs.add(guarantee);
        return configs;
    }

    /**
     * 获取当前广告单元的优先度
     * @return 当前广告优先度
     */
    public static float getCurrentPriority() {
        // An out-of-range index returns Integer.MAX_VALUE, the lowest rank and the same default
        // CachedRewardedAd uses.
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            return mVideoAdUnitIdList.get(mAdUnitIdIndex).priority;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 获取当前广告单元的UnitId
     * @return 当前广告单元UnitId
     */
    public static String getCurrentAdUnitId() {
        // Empty string when the index has run past the list or the list is empty.
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            return mVideoAdUnitIdList.get(mAdUnitIdIndex).adUnitId;
        } else {
            return "";
        }
    }

    /**
     * 获取下次要显示的激励广告的优先度
     * @return 优先度，没有可显示的广告时返回-1
     */
    public static double getShowAdPriceValue() {
        // Returns the priceValue of the ad showRewardedAd would pick, or -1 when none is cached or
        // every cached ad is showing.
        CachedRewardedAd entry = getShowVideoAdContainer();
        return entry != null ? entry.priceValue : -1;
    }

    /**
     * delayResetIsShowingAd
     */
    private static void delayResetIsShowingAd() {
        // mIsRealShowingAd clears at once; mIsShowingAd stays true for another second, unless
        // another show began meanwhile.
        mIsRealShowingAd = false;
        // Runs on the scheduler thread; the flags are volatile, so it sees UI-thread writes.
        AdTaskScheduler.scheduleDelayed(() -> {
            if (!mIsRealShowingAd) {
                mIsShowingAd = false;
            }
        }, 1000, TAG);
    }

    /**
     * 从配置字符串初始化广告Unitリスト 和
     * mAdUnitIdCount(広告Unitの数)
     */
    public static void initVideoAdUnitIdList() {
        // Parses mConfigStr into the waterfall and resets the index and count. It neither raises
        // the generation nor cancels the timer.
        String configStr = mConfigStr;
        ToolsLogUtils.i(TAG, "initVideoAdUnitIdList rcStr=" + configStr);
        // Cleared in place, so anyone holding this list object sees it emptied.
        mVideoAdUnitIdList.clear();
        mAdUnitIdCount = 0;
        mAdUnitIdIndex = 0;

        // String.split drops trailing empty items; an empty item in the middle reaches
        // parseConfigItem and counts as an error when it returns null.
        String[] adListInfos = configStr.split(";");
        boolean wasError = false;
        String errString = "";
        for (int i=0 ; i< adListInfos.length ; i++) {
            // 处理每个广告Unitの数据
            AdmobWaterfallContainer.WaterfallAdConfig adUnitInfo = AdmobWaterfallContainer.parseConfigItem(adListInfos[i]);
            // A bad item is logged and skipped; only the last bad item goes into the error event.
            if (adUnitInfo == null) {
                errString = adListInfos[i];
                ToolsLogUtils.e(TAG, "initWaterfallAdsConfig configItem error str=" + adListInfos[i]);
                wasError = true;
            } else {
                ToolsLogUtils.i(TAG, "initWaterfallAdsConfig configItem=" + adUnitInfo.toString());
                mVideoAdUnitIdList.add(adUnitInfo);
            }
        }

        if (wasError) {
            FirebaseAnalyticsMgr.trackMultiEvent("Event_Error", "type;value", "Ad_Config_Item_Error;" + errString, true);
        }

        // 记录广告Unitの数
        if (mVideoAdUnitIdList.size() > 0) {
            mAdUnitIdIndex = 0;
            mAdUnitIdCount = mVideoAdUnitIdList.size();
            ToolsLogUtils.i(TAG, "initWaterfallAdsConfig mAdUnitIdCount=" + mAdUnitIdCount);
        }
    }

    /**
     * 判断当前设备内存是否不超过 MIDDLE_MEMORY_DEVICE_MB。
     * @return 当前设备是否为中低内存设备。
     */
    public static boolean isMiddleMemoryDevice() {
        // Inclusive check: a device reporting exactly 2048 counts as middle memory.
        return (DeviceMgr.getTotalMemory() <= MIDDLE_MEMORY_DEVICE_MB);
    }

    /**
     * 检查当前是否暂停请求广告。
     * @return 暂停请求广告时返回true。
     */
    public static boolean isPauseRequestAd() { return mPauseRequestAd; }

    /**
     * 获取下次要显示的激励视频广告容器。
     * @return CachedRewardedAd 当前要显示的広告容器，如果没有可显示的広告，返回null。
     */
    private static CachedRewardedAd getShowVideoAdContainer() {
        // Ads of the current config beat ads of an older config; within the same group the lower
        // priceValue wins, and ties keep the earlier ad. Ads being shown are skipped.
        CachedRewardedAd showContainer = null;
        float priority = Integer.MAX_VALUE;

        // Example: A (old config, 1.0), B (current, 3.0), C (current, 2.0). B replaces A because
        // current beats old, and C replaces B because 2.0 < 3.0, so C is chosen.
        for (CachedRewardedAd container : mVideoAdContainerList) {
            if (container.isShowing)
                continue;
            // priority always holds the chosen ad's own value, so after an old-to-current
            // replacement it is refreshed too.
            if (showContainer == null
                    || (mConfigState.isCurrentConfig(container.requestContext) && !mConfigState.isCurrentConfig(showContainer.requestContext))
                    || (mConfigState.isCurrentConfig(container.requestContext) == mConfigState.isCurrentConfig(showContainer.requestContext)
                    && container.priceValue < priority)) {
                showContainer = container;
                priority = showContainer.priceValue;
            }
        }

        return showContainer;
    }

    /**
     * 检查当前是否有可用的广告容器。
     * @return 当有可用广告容器时返回true，否则返回false。
     */
    public static boolean hasRewardedAd() { return getShowVideoAdContainer() != null; }

    /**
     * 判断是否存在高优先级的全屏广告
     * 本方法通过比较视频广告容器中最高优先级广告和全屏广告的优先级，来确定是否存在高优先级的全屏广告
     * @return boolean 如果存在高优先级的全屏广告则返回true，否则返回false
     */
    private static boolean hasHigherPriorityFullAd() {
        // 获取当前视频广告容器对象
        CachedRewardedAd curVideoAdContainer = getShowVideoAdContainer();
        // 初始化视频广告优先级为最大值，如果当前视频广告容器为空，则视频广告不存在
        float videoPriority = curVideoAdContainer == null ? Integer.MAX_VALUE : curVideoAdContainer.priceValue;
        // 初始化全屏广告优先级为最大值
        float AdPriority = Integer.MAX_VALUE;

        // 尝试从全屏广告容器中获取优先级最高的广告，并更新全屏广告优先级
        AdmobWaterfallAdBaseItem highPriorityAdItem = AdmobWaterfallContainer.getHighPriorityAdItem();
        // A lower number wins. A full ad at 1.5 against a video at 2.0 gives true; with no cached
        // video the video side is Integer.MAX_VALUE, so any ready full ad wins.
        if (highPriorityAdItem != null) {
            AdPriority = highPriorityAdItem.getPriority();
        }

        // 打印视频广告和全屏广告的优先级信息，用于调试和跟踪
        ToolsLogUtils.d(TAG, "showRewardedAds! full's priority=" + AdPriority + ", video's priority=" + videoPriority);

        // 比较全屏广告和视频广告的优先级，如果全屏广告优先级更高，则返回true
        return highPriorityAdItem != null && AdPriority < videoPriority;
    }

    /**
     * 当前广告单元是否使用GAM请求
     */
    private static boolean isCurVideoAdManagerRequest() {
        // The bounds check comes first, so an index past the end returns false instead of
        // throwing.
        return mAdUnitIdIndex < mAdUnitIdCount && mVideoAdUnitIdList.get(mAdUnitIdIndex).isGam;
    }

    /**
     * 检查当前广告是否正在显示的函数。
     * @return 如果当前广告正在显示，则返回true；否则，返回false。
     */
    public static boolean isRealShowingAd() { return mIsRealShowingAd; }

    /**
     * 检查当前是否有有效的广告可显示
     *
     * @return boolean 如果有有效的广告可显示，则返回true；否则返回false
     */
    public static boolean isRewardedAdAvailable() {
        // 检查是否有缓存的激励广告可显示
        boolean hasVideoAd = hasRewardedAd();
        // 如果支持瀑布式广告作为激励广告，则进一步检查是否有瀑布广告可显示
        if (AdmobAdMgr.isWaterfallAdAsRewardedVideo()) {
            // When waterfall ads also serve as rewarded ads, either a cached video or a ready
            // waterfall ad makes this true.
            boolean hasWaterfallAd = AdmobWaterfallContainer.hasReadyAd();
            // 如果既没有视频广告也没有瀑布广告，则直接返回false
            if (!hasVideoAd && !hasWaterfallAd)
                return false;
            else return true;
        }
        return hasVideoAd;
    }

    /**
     * 检查广告是否正在显示
     * @return 如果广告正在显示，则返回true；否则返回false。
     */
    public static boolean isShowingAd() { return mIsShowingAd; }

    /**
     * 释放广告管理器，清空缓存与状态
     */
    public static void release() {

        // Ending the lifecycle makes every callback still pending fail its isSameLifecycle check.
        getConfigState().endLifecycle();
        // Pending load callbacks then see a generation mismatch and leave the index alone.
        mConfigGeneration++;
        mLoadRequested = false;
        mActiveRequest = null;

        cancelVideoAdTimer();

        // 移除缓存广告的回调并清空列表
        for (final CachedRewardedAd adContainer : mVideoAdContainerList) {
            // Listeners are detached before the cache is cleared, so cached ads no longer report
            // paid or full-screen events.
            detachCallbacks(adContainer.rewardedAd);
        }
        mVideoAdContainerList.clear();

        // 重置广告Unitリスト 和 mAdUnitIdCount
        mVideoAdUnitIdList.clear();
        mAdUnitIdIndex = 0;
        mAdUnitIdCount = 0;

        mIsRewardVideoAdsWatched = false;
        mIsRequestVideoAdsLoad = false;
        mIsShowingAd = false;
        mIsRealShowingAd = false;
        // Pausing is reset; the campaign lists, mConfigStr and the selections are kept.
        mPauseRequestAd = false;

        // 广告接続リスナー
        mVideoAdTrackListener = null;

        // Without an activity, requestRewardedAds, tmpRequestRewardedAds and showRewardedAd all
        // return early.
        mAppActivity = null;
    }

    /**
     * 暂停请求广告
     */
    public static void pauseRequestAd() {
        ToolsLogUtils.i(TAG, "pauseRequestAd");

        // Affects only later requests and timer firings; a load already issued continues.
        mPauseRequestAd = true;
    }

    /**
     * 发起激励广告请求
     */
    public static void requestRewardedAds() {
        // Request state is read and written on the game thread, so calls from other threads are
        // re-posted there.
        if (!AdTaskScheduler.isOnGameThread()) {
            AdTaskScheduler.runOnGameThread(RewardedAdManager::requestRewardedAds);
            return;
        }

        // Set before the activity check, so applyVideoConfigs knows a load was asked for even
        // before the activity is available.
        mLoadRequested = true;
        ToolsLogUtils.i(TAG, "admob requestRewardedAds");
        if (mAppActivity == null) {
            return;
        }

        // 广告请求中の場合
        if (mIsRequestVideoAdsLoad) {
            AdEventLogger.logStage("request_skipped", "激励广告已有在途请求",
                    "format=rewarded,reason=in_flight,revision=" + mConfigState.getRevision());
            return;
        }

        // キャッシュがあり、前回読み込み要求から mLoadVideoAdInterval 未満の場合
        if (hasRewardedAd() && (mLoadVideoAdTime + mLoadVideoAdInterval) > new Date().getTime()) {
            return;
        }

        // Paused: re-check in 5 s with force off, so the timer also waits for
        // AdmobWaterfallContainer.canRequestVideoAd().
        if (mPauseRequestAd) {
            AdEventLogger.logStage(
                    "request_wait",
                    "激励广告等待恢复加载",
                    "format=rewarded,reason=request_paused");
            startVideoAdTimer(5000, false);
            return;
        }
        // Marked in flight before the delay, so repeat calls during the 750 ms are skipped.
        mIsRequestVideoAdsLoad = true;
        final AdCallbackHolder.AdCallback callback = getConfigState().currentRequest();
        mActiveRequest = callback;
        // After 750 ms the token is checked again. A new lifecycle means the result is dropped; a
        // new config clears this request's flags, if they are still its own, and restarts with the
        // new token.
        AdTaskScheduler.scheduleDelayed(() -> {
            AdCallbackHolder callbackHolder = getConfigState();
            if (!callbackHolder.isSameLifecycle(callback)) {
                return;
            }
            if (!callbackHolder.isCurrentConfig(callback)) {
                if (mActiveRequest == callback) {
                    mActiveRequest = null;
                    mIsRequestVideoAdsLoad = false;
                }
                scheduleLoad(0);
                return;
            }
            // Same lifecycle and same config: the load itself goes ahead.
            tmpRequestRewardedAds();
        }, 750, TAG);
    }

    public static void resumeRequestAd() {
        ToolsLogUtils.i(TAG, "resumeRequestAd");

        // No load is scheduled here; the 5-second re-check of a paused request picks this up.
        mPauseRequestAd = false;
    }

    /**
     * 在UI线程中加载当前广告单元的激励广告
     * RewardedAd.load通过回调方式返回结果
     */
    private static void tmpRequestRewardedAds() {

        // Issues one load for the unit at the current index and wires its callbacks. Success
        // caches the ad and resets the index; failure advances the index and schedules the next
        // try.
        if (mAppActivity == null) return;

        // The load is issued on the UI thread.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cleared token, for example after release, or a new lifecycle stops the load
                // without touching any flags.
                if (getActiveRequest() == null
                        || !getConfigState().isSameLifecycle(getActiveRequest())) {
                    return;
                }
                // The config changed during the hop: give up this token and restart under the
                // current one.
                if (!getConfigState().isCurrentConfig(getActiveRequest())) {
                    setActiveRequest(null);
                    setRequestVideoAdsLoad(false);
                    scheduleLoad(0);
                    return;
                }

                // Empty waterfall: flags are cleared and no retry is scheduled; a later request or
                // apply starts again.
                if (getAdUnitIdCount() == 0) {
                    AdEventLogger.logStage("request_skipped", "激励广告没有可用配置",
                            "format=rewarded,reason=empty_config");
                    setRequestVideoAdsLoad(false);
                    setActiveRequest(null);
                    return;
                }

                ToolsLogUtils.i(TAG, "LoadRewardAds...");

                try {
                    // 需要加载的广告Unit
                    final String curAdUnitID = getCurrentAdUnitId();
                    // Unit, index, price, GAM flag, generation and token are captured now, because
                    // the shared fields can change before the callback runs.
                    final int adUnitIndex = getAdUnitIdIndex();
                    final float priceValue = getCurrentPriority();
                    final boolean isGamRequest = isCurrentRequestGam();
                    final int configGeneration = getConfigGeneration();
                    final AdCallbackHolder.AdCallback callback = getActiveRequest();
                    // The last flag is true when this is the final unit, e.g. index 2 of 3.
                    AdEventLogger.logRequest("rewarded", callback, curAdUnitID,
                            adUnitIndex + 1 == getAdUnitIdCount());
                    ToolsLogUtils.i(TAG, "index=" + getAdUnitIdIndex() + ", adUnitId="
                            + curAdUnitID + ", requestSource=" + (isGamRequest ? "GAM" : "AdMob"));
                    // GAM units use an AdManagerAdRequest; the others use a plain AdRequest.
                    AdRequest adRequest = isGamRequest
                            ? new AdManagerAdRequest.Builder().build()
                            : new AdRequest.Builder().build();

                    // 激励广告请求
                    RewardedAd.load(getAppActivity(), curAdUnitID, adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            // Runs on the load result. It drops results from an old lifecycle and
                            // duplicate terminal callbacks, then caches the ad tagged with its
                            // token and captured price.
                            AdCallbackHolder callbackHolder = getConfigState();
                            if (!callbackHolder.isSameLifecycle(callback)) {
                                AdEventLogger.logLoaded("rewarded", callback, curAdUnitID, "loaded",
                                        "discarded_lifecycle", callbackHolder.getRevision(),
                                        "旧生命周期结果不进入当前缓存");
                                // A stale ad is detached and never cached.
                                detachCallbacks(rewardedAd);
                                return;
                            }
                            // tryFinish lets only the first terminal callback for this token
                            // continue.
                            if (!callback.tryFinish()) {
                                AdEventLogger.logLoaded("rewarded", callback, curAdUnitID, "loaded",
                                        "duplicate_ignored", callbackHolder.getRevision(),
                                        "重复终态回调不再次处理");
                                return;
                            }
                            // The cache size before insertion is logged to track cache growth.
                            int cachedBefore = getVideoAdContainerList().size();
                            AdEventLogger.logLoaded("rewarded", callback, curAdUnitID, "loaded",
                                    callbackHolder.isCurrentConfig(callback) ? "current" : "old_config",
                                    callbackHolder.getRevision(),
                                    "index=" + adUnitIndex + ",cached_before=" + cachedBefore);
                            // The in-flight flags are cleared only if this load still owns them.
                            if (getActiveRequest() == callback) {
                                setActiveRequest(null);
                                setRequestVideoAdsLoad(false);
                            }
                            // The failure count belongs to the current list; a result under an old
                            // config leaves it alone.
                            if (callbackHolder.isCurrentConfig(callback)) {
                                setIndexLoadTimes(0);
                            }

                            // Price and index come from the values captured at request time, not
                            // from the current fields.
                            CachedRewardedAd adContainer = new CachedRewardedAd();
                            adContainer.rewardedAd = rewardedAd;
                            adContainer.requestContext = callback;
                            adContainer.adUnitId = rewardedAd.getAdUnitId();
                            adContainer.adUnitIndex = adUnitIndex;
                            adContainer.priceValue = priceValue;
                            adContainer.isGamRequest = isGamRequest;
                            // Callbacks are attached before the ad enters the cache, so a show can
                            // never see an ad without them.
                            attachCallbacks(adContainer);
                            getVideoAdContainerList().add(adContainer);

                            // 将mAdUnitIdIndex再次设为0
                            if (configGeneration == getConfigGeneration()) {
                                setAdUnitIdIndex(0);
                            }

                            // Time since the last recorded load start, reported in milliseconds.
                            long time = new Date().getTime() - getLoadVideoAdTime();
                            ToolsLogUtils.i(TAG, "Rewarded Video Load Finish! " + " Time = " + time / 1000.0f);
                            Bundle tmpBundle = new Bundle();
                            tmpBundle.putInt("load_time", (int)time);
                            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Request_Success", tmpBundle, true);
                            // The listener is called on the GL thread after a fresh lifecycle
                            // check.
                            FunctionMgr.runOnGLThread(new Runnable() {

                                @Override
                                public void run() {
                                    AdCallbackHolder callbackHolder = getConfigState();
                                    if (!callbackHolder.isSameLifecycle(callback)) {
                                        return;
                                    }
                                    // 通知广告加载完成
                                    AdmobVideoAdTrackListener listener = getVideoAdTrackListener();
                                    if (listener != null) {
                                        listener.onAdLoaded();
                                    }
                                }
                            });

                            AdmobAdMgr.onRewardedAdLoadedFinishCallback();
                            // The ad was loaded for an old config: loading of the current list
                            // starts at once.
                            if (!callbackHolder.isCurrentConfig(callback)) {
                                scheduleLoad(0);
                            }
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Runs on a failed load. After the same stale and duplicate guards it
                            // reports the error, then advances the waterfall or restarts it after
                            // a delay.
                            AdCallbackHolder callbackHolder = getConfigState();
                            if (!callbackHolder.isSameLifecycle(callback)) {
                                AdEventLogger.logLoadFailed("rewarded", callback, curAdUnitID, "failed",
                                        "discarded_lifecycle", callbackHolder.getRevision(), loadAdError);
                                return;
                            }
                            // A duplicate failure is logged but does not advance the index twice.
                            if (!callback.tryFinish()) {
                                AdEventLogger.logLoadFailed("rewarded", callback, curAdUnitID, "failed",
                                        "duplicate_ignored", callbackHolder.getRevision(), loadAdError);
                                return;
                            }
                            AdEventLogger.logLoadFailed("rewarded", callback, curAdUnitID, "failed",
                                    callbackHolder.isCurrentConfig(callback) ? "current" : "old_config",
                                    callbackHolder.getRevision(), loadAdError);
                            // As on success, the flags are cleared only by the owning request.
                            if (getActiveRequest() == callback) {
                                setActiveRequest(null);
                                setRequestVideoAdsLoad(false);
                            }
                            String errorCode = "";
                            boolean canResetIndex = false;
                            // Only no-fill permits an immediate retry below; every other code
                            // keeps the 15 s delay.
                            switch (loadAdError.getCode()) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                    errorCode = "Internal error";
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                    errorCode = "Invalid request";
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    errorCode = "Network Error";
                                    break;
                                case AdRequest.ERROR_CODE_NO_FILL:
                                    errorCode = "No fill";
                                    canResetIndex = true;
                                    break;
                                default:
                                    errorCode = "UnKnown";
                                    break;
                            }

                            // Duration since the load was issued, included in the error log.
                            final long time = new Date().getTime() - getLoadVideoAdTime();
                            ToolsLogUtils.e(TAG,"Rewarded Video Load ErrorCode: " + errorCode + ", Time = " + time / 1000.0f);

                            Bundle tmpBundle = new Bundle();
                            tmpBundle.putString("error_code", errorCode);
                            tmpBundle.putString("error_message", loadAdError.getMessage());
                            final String loadModel = DeviceMgr.getDeviceModel();
                            tmpBundle.putString("load_model", loadModel);
                            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Request_Fail", tmpBundle, true);

                            // 在游戏线程中异步处理数据
                            FunctionMgr.runOnGLThread(new Runnable() {

                                @Override
                                public void run() {

                                    // The failure listener runs on the GL thread and is skipped
                                    // once the lifecycle has ended.
                                    AdCallbackHolder callbackHolder = getConfigState();
                                    if (!callbackHolder.isSameLifecycle(callback)) {
                                        return;
                                    }
                                    // 广告呼出しの接続先
                                    AdmobVideoAdTrackListener listener = getVideoAdTrackListener();
                                    if (listener != null) {
                                        listener.onAdFailedToLoad(loadAdError);
                                    }
                                }
                            });
                            // A newer list is active: its index must not move, so loading restarts
                            // from it at once.
                            if (configGeneration != getConfigGeneration()) {
                                ToolsLogUtils.i(TAG, "ignore stale Rewarded failure after config switch");
                                scheduleLoad(0);
                                return;
                            }

                            // With MAX_TRY_TIMES_LIST[0] = 1, every failure moves to the next
                            // unit.
                            setIndexLoadTimes(getIndexLoadTimes() + 1);
                            int maxRequestTimes = getMaxTryTimesList()[0];
                            if (getIndexLoadTimes() >= maxRequestTimes) {
                                setIndexLoadTimes(0);
                                setAdUnitIdIndex(getAdUnitIdIndex() + 1);
                            }

                            // リロード時のディレイを計算
                            int requestDelay = getFailRequestDelayTime();
                            // A no-fill while online retries immediately; without a network the
                            // normal delay is kept.
                            if (canResetIndex && FunctionMgr.isNetworkConnected()) {
                                requestDelay = 0;
                            }

                            // 配置リストの最後まで到達した場合は先頭から
                            ToolsLogUtils.i(TAG, "onAdFailedToLoad mAdUnitIdIndex=" + getAdUnitIdIndex() + ", mAdUnitIdCount=" + getAdUnitIdCount());
                            // Example with 3 units: index 2 fails, the index becomes 3 ≥ 3, so it
                            // wraps to 0 and a timer without force waits for the waterfall check;
                            // otherwise scheduleLoad tries the next unit with force after
                            // requestDelay.
                            if (getAdUnitIdIndex() >= getAdUnitIdCount()) {
                                ToolsLogUtils.i(TAG, "onAdFailedToLoad restart");
                                setAdUnitIdIndex(0);
                                startVideoAdTimer(requestDelay, false);
                                return;
                            }

                            // 次の广告を読み込み
                            scheduleLoad(requestDelay);
                        }
                    });

                    // The start time is recorded after the load is issued; the load-time values
                    // above are measured from it.
                    setLoadVideoAdTime(new Date().getTime());

                    FirebaseAnalyticsMgr.trackEvent("Ad_Reward_Request", true);
                    // onAdRequest is reported on the GL thread for every issued load.
                    FunctionMgr.runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                            AdmobVideoAdTrackListener listener = getVideoAdTrackListener();
                            if (listener != null) {
                                listener.onAdRequest();
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // Clears the in-flight flag so a later requestRewardedAds can start a new
                    // load.
                    setRequestVideoAdsLoad(false);
                }
            }
        });
    }

    /**
     * 移除 RewardedAd 实例上的所有回调监听器，防止旧请求回调回写。
     */
    public static void detachCallbacks(RewardedAd rewardedAd) {
        // A null ad is ignored. Afterwards no paid or full-screen events reach this class from
        // that ad.
        if (rewardedAd != null) {
            rewardedAd.setOnPaidEventListener(null);
            rewardedAd.setFullScreenContentCallback(null);
        }
    }

    /**
     * 延迟指定时间后加载广告。
     */
    public static void scheduleLoad(int delayMillis) {
        // Forced variant: when the timer fires it skips the waterfall check.
        startVideoAdTimer(delayMillis, true);
    }


    /**
     * 启动广告计时器,在指定的延迟后请求广告
     * @param time 广告请求的延迟时间, 单位为毫秒
     * @param canForceReq 是否強制广告请求，绕过waterfall广告的檢查, true表示允许强制请求, false表示不允许
     */
    public static void startVideoAdTimer(int time, boolean canForceReq) {
        // Replaces any pending retry with one that fires after the delay. It retries on no
        // network, waits while paused, and then calls requestRewardedAds, which still applies its
        // own skip rules.
        if (!AdTaskScheduler.isOnGameThread()) {
            AdTaskScheduler.runOnGameThread(() -> startVideoAdTimer(time, canForceReq));
            return;
        }
        ToolsLogUtils.i(TAG, "startVideoAdTimer delay=" + time + ", force=" + canForceReq);

        // The token is taken now; the timer fires only while this config is still current.
        final AdCallbackHolder.AdCallback callback = getConfigState().currentRequest();
        AdEventLogger.logStage("request_scheduled", "安排激励广告后续加载",
                "format=rewarded,delay_ms=" + time + ",revision=" + callback.revision
                        + ",force=" + canForceReq);
        // 取消已有的广告タイマー
        cancelVideoAdTimer();

        // Only one timer exists at a time, because the old one is cancelled just above.
        mVideoAdsTimer = AdTaskScheduler.scheduleDelayed(() -> {
            AdCallbackHolder callbackHolder = getConfigState();
            // A timer from a replaced config does nothing.
            if (!callbackHolder.isCurrentConfig(callback)) {
                return;
            }
            // The handle refers to this timer, which is already running, so it is cleared here.
            cancelVideoAdTimer();
            if (!FunctionMgr.isNetworkConnected()) {
                // ネット未接続の場合は、遅延後に再試行
                ToolsLogUtils.i(TAG, "startVideoAdTimer no network");
                // No network: retry after AdmobAdMgr's no-network delay and keep the force flag.
                int delay = AdmobAdMgr.getNoNetworkDelayTime();
                startVideoAdTimer(delay, canForceReq);
            } else if (canForceReq || AdmobWaterfallContainer.canRequestVideoAd()) {
                // 广告请求
                if (mPauseRequestAd) {
                    // Paused: re-check every 5 s.
                    ToolsLogUtils.i(TAG, "startAdsTimer pauseRequestAd");
                    startVideoAdTimer(5000, canForceReq);
                    return;
                }
                // May still skip, because of a load in flight or the minimum interval with a
                // cached ad.
                requestRewardedAds();
            } else {
                // The waterfall check refused and no force was given: re-check in 10 s.
                startVideoAdTimer(10000, canForceReq);
            }
        }, time, TAG);
    }

    /**
     * 取消広告タイマー
     */
    public static void cancelVideoAdTimer() {
        ToolsLogUtils.d(TAG, "endVideoAdTimer");

        // The handle is cleared so later code does not hold a finished or cancelled task.
        GameTimerMgr.cancelTimer(mVideoAdsTimer);
        mVideoAdsTimer = null;
    }

    /**
     * 激励广告表示
     * @param scene 触发场景名
     * @param reward reward内容
     */
    public static void showRewardedAd(final String scene, final String reward) {
        // Without an activity nothing happens, and no canceled callback is sent.
        if (mAppActivity == null)  return;

        // waterfall广告的优先度更高时，展示waterfall广告
        if (AdmobAdMgr.isWaterfallAdAsRewardedVideo() && hasHigherPriorityFullAd()) {
            // A ready waterfall ad with a lower priority number is shown instead, and the cached
            // video stays cached.
            AdmobWaterfallContainer.showAsRewardedAd(reward);
            return;
        }

        // 激励广告が利用可能な場合
        if (hasRewardedAd()) {
            // A video is cached: it is picked again and shown on the UI thread.
            ToolsLogUtils.d(TAG, "showRewardedAds! has video");

            // The cache can change before the Runnable runs, so the ad is picked again there and a
            // missing ad is handled.
            mAppActivity.runOnUiThread(
                new Runnable() {
                            public void run() {
                                final CachedRewardedAd adContainer = getCurrentVideoAdEntry();
                                RewardedAd rewardedAd = adContainer != null ? adContainer.rewardedAd : null;
                                // Cleared before showing, so only a reward earned in this show
                                // counts at dismissal.
                                setRewardVideoAdsWatched(false);

                                if (rewardedAd != null) {
                                    try {
                                        ToolsLogUtils.i(TAG, "showRewardedAds!");

                                        // 标记为展示中，避免同一广告被重复展示
                                        adContainer.isShowing = true;
                                        // A null reward becomes "", so the paid-event and
                                        // show-analytics code always has a string to split.
                                        adContainer.rewardInfo = reward == null ? "" : reward;
                                        setShowingAd(true);
                                        setRealShowingAd(true);
                                        // Scene and reward are stored in shared fields, which the
                                        // reward callback reads later.
                                        setEventName(scene);
                                        setRevenueValueList(reward);

                                        ToolsLogUtils.i(TAG, "showRewardedAds requestSource="
                                                + (adContainer.isGamRequest ? "GAM" : "AdMob")
                                                + ", adUnitId=" + adContainer.adUnitId);
                                        // The reward listener ignores rewards once the lifecycle
                                        // has ended.
                                        rewardedAd.show(getAppActivity(), new OnUserEarnedRewardListener() {
                                            @Override
                                            public void onUserEarnedReward(RewardItem rewardItem) {
                                                if (!getConfigState().isSameLifecycle(adContainer.requestContext)) {
                                                    return;
                                                }
                                                // 用户已获得奖励
                                                ToolsLogUtils.d(TAG, "The user earned the Reward.");

                                                setRewardVideoAdsWatched(true);

                                                Bundle tmpBundle = new Bundle();
                                                // Example: "level3;coin;100" gives scene level3,
                                                // type coin, id 100; "level3" leaves type and id
                                                // empty.
                                                String[] revenueValue = getRevenueValueList().split(";");
                                                String revenueScene = "";
                                                String rewardType = "";
                                                String rewardId = "";
                                                if (revenueValue.length > 0) {
                                                    revenueScene = revenueValue[0];
                                                }
                                                if (revenueValue.length > 1) {
                                                    rewardType = revenueValue[1];
                                                }
                                                if (revenueValue.length > 2) {
                                                    rewardId = revenueValue[2];
                                                }
                                                tmpBundle.putString("trigger_scene", revenueScene);
                                                tmpBundle.putString("reward_type", rewardType);
                                                tmpBundle.putString("reward_id", rewardId);
                                                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Granted", tmpBundle, true);

                                                // The listener is called on the GL thread, with a
                                                // second lifecycle check there.
                                                FunctionMgr.runOnGLThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getVideoAdTrackListener() != null
                                                                && getConfigState().isSameLifecycle(adContainer.requestContext)) {
                                                            getVideoAdTrackListener().onUserEarnedReward(rewardItem, getEventName());
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                    } catch (Exception e) {
                                        // A show that throws drops this ad, ends the showing state
                                        // after the usual delay, reports a cancel and reloads.
                                        e.printStackTrace();

                                        ToolsLogUtils.e(TAG, "reward show exception=" + e.getMessage());

                                        // 展示异常时移除该广告并重新加载
                                        setRewardVideoAdsWatched(false);
                                        // When a load is in flight, its flag is left for that load
                                        // to clear.
                                        if (mActiveRequest == null) {
                                            setRequestVideoAdsLoad(false);
                                        }
                                        detachCallbacks(rewardedAd);
                                        getVideoAdContainerList().remove(adContainer);
                                        delayResetIsShowingAd();
                                        AdmobAdMgr.onRewardedAdCanceledCallback();
                                        scheduleLoad(0);
                                    }
                                } else {
                                    // The ad left the cache between the check and the Runnable:
                                    // report a cancel and reload.
                                    ToolsLogUtils.e(TAG, "showRewardedAds! not rewardedAd");

                                    FirebaseAnalyticsMgr.trackSingleEvent("AD_ERROR", "type", "AD_EMPTY", true);

                                    if (mActiveRequest == null) {
                                        setRequestVideoAdsLoad(false);
                                    }
                                    AdmobAdMgr.onRewardedAdCanceledCallback();
                                    scheduleLoad(0);
                                }
                            }
                        }
                    );
        } else {
            // Nothing cached: report a cancel at once and start loading.
            ToolsLogUtils.d(TAG, "showRewardedAds! has not video");

            // 广告表示失败
            mIsRewardVideoAdsWatched = false;
            if (mActiveRequest == null) {
                mIsRequestVideoAdsLoad = false;
            }
            AdmobAdMgr.onRewardedAdCanceledCallback();
            scheduleLoad(0);
        }
    }

    /**
     * 已缓存的激励广告及其展示状态。
     */
    public static class CachedRewardedAd {
        /**
         * One cached ad. requestContext is the token of the load that produced it; lifecycle
         * checks and the current-config preference in selection both use it.
         */
        public RewardedAd rewardedAd = null;
        public int adUnitIndex = -1;
        public String adUnitId = "";
        /**
         * Lower values are preferred; the default is the lowest rank.
         */
        public float priceValue = Integer.MAX_VALUE;
        /**
         * Set when showing starts; getShowVideoAdContainer then skips the ad.
         */
        public boolean isShowing = false;
        public boolean isGamRequest = false;
        /**
         * Set by the first paid event; logged at impression and dismissal.
         */
        public boolean paidEventReceived = false;
        /**
         * Reward string for this show, split on ';' for the show analytics.
         */
        public String rewardInfo = "";
        public AdCallbackHolder.AdCallback requestContext;
    }

    /**
     * 写入当前激励广告项的监听器，包括支付事件、全屏内容回调。
     */
    private static void attachRewardedAdCallbacks(CachedRewardedAd adContainer) {

        // Wires the paid and full-screen callbacks of one cached ad. They report revenue and show
        // results, remove the ad from the cache when it closes or fails, and schedule the next
        // load as soon as the ad is shown.
        RewardedAd rewardedAd = adContainer.rewardedAd;
        // The source label is fixed when the callbacks are attached, for all of their logs.
        final String requestSource = adContainer.isGamRequest ? "GAM" : "AdMob";

        // 激励广告的支付回调
        rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // Paid events from an ended lifecycle are ignored.
                if (!getConfigState().isSameLifecycle(adContainer.requestContext)) {
                    return;
                }
                adContainer.paidEventReceived = true;
                ToolsLogUtils.i("VideoAd", "Rewarded onPaidEvent requestSource=" + requestSource
                        + ", valueMicros=" + adValue.getValueMicros()
                        + ", currency=" + adValue.getCurrencyCode()
                        + ", precision=" + adValue.getPrecisionType());
                String adUnitId = rewardedAd.getAdUnitId();
                ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                // Revenue is forwarded with the container's reward string and GAM flag.
                AdmobAdMgr.onMyPaidEvent(
                        adValue,
                        "reward",
                        "",
                        adUnitId,
                        responseInfo,
                        adContainer.rewardInfo,
                        adContainer.isGamRequest);
            }
        });

        // rewardedAd广告设置全屏内容回调
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // The show state is logged before the lifecycle check, so results of stale ads are
                // logged too.
                AdCallbackHolder.AdCallback requestContext = adContainer.requestContext;
                String adUnitId = adContainer.adUnitId;
                AdCallbackHolder callbackHolder = getConfigState();
                AdEventLogger.logShowState("rewarded", requestContext, adUnitId, "shown",
                        callbackHolder.isCurrentConfig(requestContext));
                if (!callbackHolder.isSameLifecycle(adContainer.requestContext)) {
                    return;
                }
                ToolsLogUtils.i(TAG, "Rewarded Video was shown. requestSource=" + requestSource);

                // 显示埋点
                Bundle tmpBundle = new Bundle();
                String revenueScene = "";
                String rewardType = "";
                // rewardInfo is never null after showRewardedAd, so the split is safe to do.
                String[] revenueValue = adContainer.rewardInfo.split(";");
                if (revenueValue.length > 0) {
                    revenueScene = revenueValue[0];
                }
                if (revenueValue.length > 1) {
                    rewardType = revenueValue[1];
                }
                tmpBundle.putString("trigger_scene", revenueScene);
                tmpBundle.putString("reward_type", rewardType);
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Show_Success", tmpBundle, true);

                // 在游戏线程中异步处理数据
                FunctionMgr.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getConfigState().isSameLifecycle(adContainer.requestContext)) {
                            AdmobVideoAdTrackListener listener = getVideoAdTrackListener();
                            if (listener != null) {
                                listener.onAdShow(getEventName());
                            }
                        }
                    }
                });

                // Loading of the next ad starts while this one is on screen.
                RewardedAdManager.scheduleLoad(0);

                // Lets the waterfall container react to a shown rewarded video when it also serves
                // as rewarded ads.
                if (AdmobAdMgr.isWaterfallAdAsRewardedVideo()) {
                    AdmobWaterfallContainer.onRewardedVideoShown();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                AdCallbackHolder.AdCallback requestContext = adContainer.requestContext;
                String adUnitId = adContainer.adUnitId;
                AdCallbackHolder callbackHolder = getConfigState();
                AdEventLogger.logShowState("rewarded", requestContext, adUnitId, "closed",
                        callbackHolder.isCurrentConfig(requestContext));
                if (!callbackHolder.isSameLifecycle(adContainer.requestContext)) {
                    return;
                }
                ToolsLogUtils.i(TAG, "Rewarded Video was dismissed. requestSource="
                        + requestSource + ", paidEventReceived=" + adContainer.paidEventReceived);
                // The closed ad is detached and removed; the showing flag ends after the usual
                // one-second delay.
                detachCallbacks(rewardedAd);
                getVideoAdContainerList().remove(adContainer);
                RewardedAdManager.scheduleResetShowingAd();

                // 根据是否获得奖励通知观看完成或取消
                if (RewardedAdManager.isRewardVideoAdsWatched()) {
                    AdmobAdMgr.onRewardedAdViewedCallback();

                    ToolsLogUtils.d(TAG, "1111");
                } else {
                    AdmobAdMgr.onRewardedAdCanceledCallback();

                    ToolsLogUtils.d(TAG, "2222");
                }

                // Reset so the next show starts without a reward.
                RewardedAdManager.setRewardVideoAdsWatched(false);

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                AdCallbackHolder.AdCallback requestContext = adContainer.requestContext;
                String adUnitId = adContainer.adUnitId;
                AdCallbackHolder callbackHolder = getConfigState();
                AdEventLogger.logShowState("rewarded", requestContext, adUnitId, "failed",
                        callbackHolder.isCurrentConfig(requestContext));
                if (!callbackHolder.isSameLifecycle(adContainer.requestContext)) {
                    return;
                }
                ToolsLogUtils.e(TAG, "Rewarded Video failed to show. requestSource="
                        + requestSource + ", error=" + adError);
                // A failed ad is dropped from the cache; no reload is scheduled in this callback.
                detachCallbacks(rewardedAd);
                getVideoAdContainerList().remove(adContainer);

                Bundle tmpBundle = new Bundle();
                tmpBundle.putString("error_code", String.valueOf(adError.getCode()));
                tmpBundle.putString("error_message", adError.getMessage());
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Show_Fail", tmpBundle, true);

                // Showing state and reward flag are reset just as after a dismissal.
                RewardedAdManager.scheduleResetShowingAd();
                AdmobAdMgr.onRewardedAdCanceledCallback();
                RewardedAdManager.setRewardVideoAdsWatched(false);
            }

            @Override
            public void onAdImpression() {
                // Logs only, without a lifecycle check; a missing response info is logged as
                // "null".
                String responseId = rewardedAd.getResponseInfo() == null
                        ? "null" : rewardedAd.getResponseInfo().getResponseId();
                ToolsLogUtils.i(TAG, "Rewarded onAdImpression requestSource=" + requestSource
                        + ", adUnitId=" + rewardedAd.getAdUnitId()
                        + ", responseId=" + responseId
                        + ", paidEventReceived=" + adContainer.paidEventReceived);
            }
        });

        ToolsLogUtils.i(TAG, "Rewarded callbacks attached requestSource="
                + requestSource + ", adUnitId=" + rewardedAd.getAdUnitId());
    }

}

/*
 * Manages banner ads as static state: an ordered list of ad unit configs is walked by index, one
 * request at a time, and every requested AdItem stays in mBannerAdItemList until it is destroyed.
 * A request flows from scheduleAdsRequest (scheduler thread) to a timer, then to AdsRequestTask on
 * the UI thread, then to requestAd and the normal or native request, and back through the item
 * callbacks (loaded, failed, shown). Those callbacks either refresh visibility or schedule the
 * next request with backoff. mConfigState stamps each item and timer with the callback current
 * when it was created, so work from a replaced config or an ended lifecycle is discarded. Setup
 * goes through initBannerAds (local string) or startCampaignBanner and applyCampaignRoute (primary
 * and secondary lists), and resetAll tears everything down.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobAppOpenAd;
import com.fenvotor.game.sdklibrary.tools.ad.config.AdConfigSet;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteLogs;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteResolver;
import com.fenvotor.game.sdklibrary.tools.ad.config.ParsedAdConfig;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public abstract class BannerAdMgr {
  private static final boolean CAMPAIGN_SECONDARY_FOLLOW_ENABLED = false;
  private static final String TAG = "BannerAd";
  /**
   * Shared revision tracker: every AdItem, request timer and AdsRequestTask keeps the callback
   * that was current when it was created and compares it here later.
   */
  private static final AdCallbackHolder mConfigState = new AdCallbackHolder();
  private static String mConfigTrigger = "initial";
  private static String mConfigStr = "";
  /**
   * Built from the campaign route so switchToSecondaryProfile can later apply the secondary list
   * without reparsing.
   */
  private static List mFrozenPrimaryConfigs = new ArrayList();
  private static List mFrozenSecondaryConfigs = new ArrayList();
  private static SwitchCondition mSwitchCondition = SwitchCondition.createDefault();
  private static boolean mProfileSwitched = false;
  private static CampaignAdRouteLogs.CampaignRouteContext mCampaignRouteLogContext = null;
  /**
   * At most one pending request timer; scheduleAdsRequest and applyAdsConfig cancel it before
   * replacing it.
   */
  private static ScheduledFuture<?> mAdsTimer = null;
  private static ScheduledFuture<?> mShowCountdownTimer = null;
  /**
   * The waterfall in priority order; mAdConfigCount caches its size and is the modulus
   * increaseIndex wraps on.
   */
  private static List mAdsConfigs = new ArrayList();
  private static int mAdConfigCount = 0;
  /**
   * Holds in-flight, cached and displayed items alike; their load and display flags decide which
   * role an item plays.
   */
  private static List mBannerAdItemList = new ArrayList();
  private static boolean mBannerVisible = false;
  private static boolean mBannerCanShow = true;
  private static Activity mAppActivity = null;
  private static FrameLayout mFrameTarget = null;
  private static FrameLayout.LayoutParams mBannerLayoutInfo = null;
  /**
   * Set by requestAd and scheduleAdsRequest; applyAdsConfig restarts requests after a config
   * change only when this is true.
   */
  private static boolean mLoadRequested = false;

  // ParsedAdConfig：当前实际生效的广告 ID 列表快照
  private static ParsedAdConfig mConfigSelection = null;
  // ParsedAdConfig：campaign 策略命中次表时暂存，switchToSecondaryProfile 时替换 mConfigSelection
  private static ParsedAdConfig mSecondarySelection = null;
  private static boolean mIsClickAdAndJump = false;
  private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;
  private static String mRevenueValueList = "";
  private static boolean mEnabled = false;
  /**
   * Index of the config the next request uses; it advances after each request and returns to 0
   * after a successful load.
   */
  private static int mAdIndex = 0;
  private static boolean mIsAdsConfigInit = false;
  private static boolean mPauseRequestAd = false;
  /**
   * Failures under the current config since the last success or config change;
   * onBannerAdItemLoadFail turns it into a backoff delay.
   */
  private static int mConsecutiveFailureNum = 0;
  // 全局 banner 下次请求时间, 当 mNextRequestTime=0 时也可以立即请求
  private static long mNextRequestTime = 0;
  private static AdSize mAdSize = null;
  /**
   * Milliseconds one banner stays before rotation; initShowTime may replace it with the remote
   * value.
   */
  private static long mMaxShowTime = 1000 * 30;

  static AdCallbackHolder getConfigState() {
    return mConfigState;
  }

  static void stopShowCountdown() {
    endShowCountdownTimer();
  }

  static AdItem peekCurShowAdItem() {
    return getCurShowAdItem();
  }

  static AdItem peekNextShowAdItem() {
    return getNextShowAdItem();
  }

  static void scheduleShowCountdown(long delayTime) {
    startShowCountdownTimer(delayTime);
  }

  static Activity getAppActivity() {
    return mAppActivity;
  }

  static List getBannerAdItemList() {
    return mBannerAdItemList;
  }

  static boolean isEnabled() {
    return mEnabled;
  }

  static long getMaxShowTime() {
    return mMaxShowTime;
  }

  static long getNextRequestTime() {
    return mNextRequestTime;
  }

  static boolean isPauseRequested() {
    return mPauseRequestAd;
  }

  // Item callbacks. An item passes null once destroyed, which counts as not current.
  static boolean isCurrentItem(AdItem adItem) { return adItem != null && isCallbackCurrent(adItem); }
  static boolean isItemActive(AdItem adItem) { return isCurrentItem(adItem); }
  static void onBannerRequested(AdItem adItem) { if (adItem != null) onBannerAdItemRequest(adItem); }
  /**
   * Each paired name forwards to the same handler, so both entry points behave identically,
   * including the null guard.
   */
  static void afterAdRequest(AdItem adItem) { onBannerRequested(adItem); }
  static void onBannerLoaded(AdItem adItem) { if (adItem != null) onBannerAdItemLoaded(adItem); }
  static void commitAdItem(AdItem adItem) { onBannerLoaded(adItem); }
  static void onBannerLoadFailed(AdItem adItem) { if (adItem != null) onBannerAdItemLoadFail(adItem); }
  static void finishAdItem(AdItem adItem) { onBannerLoadFailed(adItem); }
  static void onBannerLayoutReady(AdItem adItem) { if (adItem != null) onBannerAdViewInitCompleted(adItem); }
  static void displayAdItem(AdItem adItem) { onBannerLayoutReady(adItem); }
  static void onBannerShown(AdItem adItem) { if (adItem != null) onBannerAdItemShow(adItem); }
  static void onAdItemShown(AdItem adItem) { onBannerShown(adItem); }

  /**
   * Handles a failed item: the lifecycle check runs first, then the duplicate-terminal guard, then
   * the config check, so a failure is counted at most once and only against the revision it
   * belongs to.
   */
  public static void onBannerAdItemLoadFail(AdItem adItem) {
    if (!isCallbackCurrent(adItem)) {
      adItem.destroy();
      return;
    }

    if (!adItem.callback.shouldHandleTerminalCallback()) {
      AdEventLogger.logCallback(
              "banner",
              adItem.callback,
              adItem.getAdUnitId(),
              "failed",
              "duplicate_ignored",
              mConfigState.getRevision(),
              "重复终态回调不再次处理");
      return;
    }

    boolean current = mConfigState.isCurrentConfig(adItem.callback);
    AdEventLogger.logCallback(
            "banner",
            adItem.callback,
            adItem.getAdUnitId(),
            "failed",
            current ? "current" : "old_config",
            mConfigState.getRevision(),
            adItem.getLoadError());

    // A failure from an older revision says nothing about the new list, so the item is dropped and
    // a request is scheduled at once, without touching the failure count.
    if (!mConfigState.isCurrentConfig(adItem.callback)) {
      mBannerAdItemList.remove(adItem);
      adItem.destroy();
      scheduleAdsRequest(0);
    } else {
      ToolsLogUtils.i(TAG, "onBannerAdItemLoadFail adItem=" + adItem);

      mConsecutiveFailureNum++;
      long delayMS = 0;

      // Backoff applies only after a full pass of failures and only for an item marked visible,
      // which the request methods set on the last config. With 3 configs, the 3rd failure gives
      // multNum 1 and 5 s, and the 7th gives multNum 2 and 10 s. From the 36th failure on, the
      // delay is capped at 60 s.
      if (mAdConfigCount > 0 && mConsecutiveFailureNum >= mAdConfigCount && adItem.isVisible()) {
        int multNum = mConsecutiveFailureNum / mAdConfigCount;
        Date curDate = new Date();
        long curTime = curDate.getTime();
        delayMS = Math.min(multNum * 5, 60) * 1000;
        // AdsRequestTask also checks this time, so any other request scheduled meanwhile waits
        // until the backoff ends.
        mNextRequestTime = curTime + delayMS;
      }
      // The failed item is dropped and destroyed here, and the next attempt uses whatever
      // mAdIndex now points to.
      mBannerAdItemList.remove(adItem);
      adItem.destroy();
      // Below the threshold delayMS stays 0, so the waterfall moves straight on to the next
      // config.
      scheduleAdsRequest(delayMS);
    }
  }

  /**
   * Compares the list's fingerprint with the current one. An identical list returns early and
   * leaves timers, index and backoff untouched. A different list resets them and installs a copy.
   */
  private static synchronized void applyAdsConfig(List list) {
    // 校验列表是否有变化。
    String newHash = configFingerprint(list);
    AdCallbackHolder configState = getConfigState();
    String oldHash = configState.current().configHash;
    // When no selection was recorded (for example after initCampaignData), a placeholder with
    // campaign origin supplies the origin and label passed to applyConfig and the log; only its
    // hash comes from the list.
    ParsedAdConfig baseSelection = mConfigSelection != null ? mConfigSelection : ParsedAdConfig.of(AdConfigSet.empty(), "campaign", "", "");
    ParsedAdConfig selection = baseSelection.withContentHash(newHash);
    // Returns false when the hash matches the current config, and in that case nothing below runs.
    boolean changed = configState.applyConfig(newHash, selection.origin, selection.label);
    AdEventLogger.logConfig(
            "banner",
            mConfigTrigger,
            selection,
            oldHash,
            changed ? "applied" : "unchanged",
            configState.getRevision());
    if (!changed) {
      return;
    }

    // Cancels the pending timer and clears backoff so the new list starts from its first entry
    // with no wait.
    cancelAdsTimer();
    mConsecutiveFailureNum = 0;
    mNextRequestTime = 0;
    // Copies the list so the frozen campaign lists handed in here are not shared with the live
    // waterfall.
    mAdsConfigs = new ArrayList(list);
    mAdIndex = 0;
    mAdConfigCount = mAdsConfigs.size();
    // An empty list leaves mIsAdsConfigInit false, so requestAd refuses to request until a
    // non-empty list arrives.
    mIsAdsConfigInit = mAdConfigCount > 0;
    AdEventLogger.logEvent(
            "config_ready",
            "banner 广告新列表已就绪",
            "format=banner,"
                    + "revision="
                    + configState.getRevision()
                    + ","
                    + "count="
                    + mAdConfigCount
                    + ","
                    + "index="
                    + mAdIndex
                    + ","
                    + "enabled="
                    + mEnabled
                    + ","
                    + "has_in_flight="
                    + hasRequestingAdItem()
                    + ","
                    + "has_next_cache="
                    + (getNextShowAdItem() != null));
    ToolsLogUtils.i(TAG, "applyAdsConfig count=" + mAdConfigCount);

    // Starts loading only if loading was already wanted, banners are enabled, nothing is in flight
    // and no item is waiting to show. Otherwise the in-flight callback or the show path triggers
    // the next request.
    if (mLoadRequested && mEnabled && !hasRequestingAdItem() && getNextShowAdItem() == null) {
      scheduleAdsRequest(0);
    }
  }

  /**
   * Maps parsed entries to configs; a null set yields an empty list. For example, type 10 becomes
   * Native with an Ad Manager request, type 13 becomes Normal with an Ad Manager request, type 0
   * becomes Native without one, and any other type becomes Normal.
   */
  private static List buildBannerConfigs(AdConfigSet configSet) {
    List result = new ArrayList();
    if (configSet == null) {
      return result;
    }
    for (AdConfigSet.AdListEntry listEntry : configSet.getEntries()) {
      BannerAdConfig config = new BannerAdConfig();
      int adType = listEntry.type;
      // 类型 0 和 10 为原生 banner，其余为普通 banner
      config.adType =
              (adType == 0 || adType == 10)
                      ? AdItem.AdType.Native
                      : AdItem.AdType.Normal;
      // 类型 10 和 13 使用 Ad Manager 请求
      config.useAdManagerRequest =
              adType == 10 || adType == 13;
      config.priority = listEntry.priority;
      config.adId = listEntry.adId;
      result.add(config);
    }
    return result;
  }

  /**
   * Every field of every entry goes into the source in list order, so reordering entries or
   * changing one priority yields a different fingerprint.
   */
  private static String configFingerprint(List configs) {
    StringBuilder source = new StringBuilder();
    Iterator iterator = configs.iterator();
    while (iterator.hasNext()) {
      BannerAdConfig e = (BannerAdConfig) iterator.next();
      source.append(e.adType).append('|').append(e.priority).append('|')
              .append(e.adId).append('|').append(e.useAdManagerRequest).append(';');
    }
    return ParsedAdConfig.hashPrefix(source.toString());
  }

  public static boolean isBannerBlocked() {
    return false;
  }

  private static void delayResetIsClickAdAndJump() {
    ToolsLogUtils.i(TAG, "delayResetIsClickAdAndJump");

    // Clears the click-and-jump flag 1000 ms later on the ad scheduler.
    AdTaskScheduler.schedule(() -> mIsClickAdAndJump = false, 1000, TAG);
  }

  /**
   * Logs the shown stage before the lifecycle check, so shows from stale items are recorded too. A
   * current show with nothing cached starts the next request at once, preloading the following
   * banner.
   */
  public static void onBannerAdItemShow(AdItem adItem) {
    AdEventLogger.logStage(
            "banner",
            adItem.callback,
            adItem.getAdUnitId(),
            "shown",
            mConfigState.isCurrentConfig(adItem.callback));
    if (!isCallbackCurrent(adItem)) {
      adItem.destroy();
    } else {
      ToolsLogUtils.i(TAG, "onBannerAdItemShow adItem=" + adItem);
      if (getNextShowAdItem() == null) {
        scheduleAdsRequest(0);
      }
    }
  }

  public static void onBannerLayoutChanged(FrameLayout.LayoutParams layoutParams) {
  }

  public static void onBannerVisibilityHint(boolean isShow) {
  }

  /**
   * Handles a loaded item. One from an older config revision may still be displayed but leaves
   * backoff and index alone. A current success clears the failure count and the next-request time,
   * and restarts the waterfall at index 0.
   */
  public static void onBannerAdItemLoaded(AdItem adItem) {
    if (!isCallbackCurrent(adItem)) {
      adItem.destroy();
      return;
    }

    if (!adItem.callback.shouldHandleTerminalCallback()) {
      AdEventLogger.logCallback(
              "banner",
              adItem.callback,
              adItem.getAdUnitId(),
              "loaded",
              "duplicate_ignored",
              mConfigState.getRevision(),
              "重复终态回调不再次处理");
      return;
    }

    boolean current = mConfigState.isCurrentConfig(adItem.callback);
    AdEventLogger.logCallback(
            "banner",
            adItem.callback,
            adItem.getAdUnitId(),
            "loaded",
            current ? "current" : "old_config",
            mConfigState.getRevision(),
            adItem.getLoadError());

    if (!mConfigState.isCurrentConfig(adItem.callback)) {
      refreshBannerVisible();
    } else {
      ToolsLogUtils.i(TAG, "onBannerAdItemLoaded adItem=" + adItem);
      mConsecutiveFailureNum = 0;
      mNextRequestTime = 0;
      resetIndex();
      refreshBannerVisible();
    }
  }

  public static void onBannerAdViewInitCompleted(AdItem adItem) {
    if (!isCallbackCurrent(adItem)) {
      adItem.destroy();
    } else {
      ToolsLogUtils.i(TAG, "onBannerAdViewInitCompleted adItem=" + adItem);
      refreshBannerVisible();
    }
  }

  public static void setClickAdAndJump(boolean value) {
    mIsClickAdAndJump = value;
  }

  /**
   * Only the lifecycle is checked here; a stale item is destroyed before any further callback from
   * it is handled.
   */
  public static void onBannerAdItemRequest(AdItem adItem) {
    if (!isCallbackCurrent(adItem)) {
      adItem.destroy();
    } else {
      ToolsLogUtils.i(TAG, "onBannerAdItemRequest adItem=" + adItem);
    }
  }

  public static void onAdIndexChanged(int index) {
  }

  /**
   * 获取普通Banner广告的相应高度
   */
  public static float getNormalBannerHeight() {
    // 50 is returned when no Normal item exists; otherwise the first Normal item in list order is
    // measured.
    float height = 50;

    Iterator iterator = mBannerAdItemList.iterator();
    while (iterator.hasNext()) {
      AdItem item = (AdItem) iterator.next();
      if (item.getType() == AdItem.AdType.Normal) {
        BannerAdNormal normalItem = (BannerAdNormal) item;
        height = normalItem.measureBannerHeight();
        break;
      }
    }
    return height;
  }

  /**
   * 开启，关闭Admob Banner广告展示
   */
  public static void setBannerEnabled(boolean b) {
    ToolsLogUtils.i(TAG, "setBannerEnabled enabled=" + b);
    // Schedules only on a false-to-true change with nothing in flight, cached or showing, so
    // repeated calls never stack requests.
    if (b && !mEnabled && !hasRequestingAdItem()
            && getNextShowAdItem() == null && getCurShowAdItem() == null) {
      scheduleAdsRequest(0);
    }
    mEnabled = b;
    refreshBannerVisible();
  }

  /**
   * 判断当前广告类型
   * @return AdType
   */
  public static AdItem.AdType getCurrentAdType() {
    AdItem.AdType adType = AdItem.AdType.Unknown;
    // Out-of-range or uninitialised index yields Unknown, for which requestAd issues neither
    // request type.
    if (mIsAdsConfigInit && mAdIndex < mAdConfigCount && mAdIndex >= 0) {
      BannerAdConfig config = (BannerAdConfig) mAdsConfigs.get(mAdIndex);
      adType = config.adType;
    }
    return adType;
  }

  /**
   * 判断是否有可以显示的BannerAd
   * @return boolean
   */
  public static boolean hasShowableBannerItem() {
    boolean result = false;

    Iterator iterator = mBannerAdItemList.iterator();
    while (iterator.hasNext()) {
      AdItem adItem = (AdItem) iterator.next();
      // Any loaded item counts here, whether or not it is ready or already displayed.
      if (adItem.isLoaded()) {
        result = true;
        break;
      }
    }
    return result;
  }

  private static boolean hasRequestingAdItem() {
    boolean result = false;

    Iterator iterator = mBannerAdItemList.iterator();
    while (iterator.hasNext()) {
      AdItem item = (AdItem) iterator.next();
      // An item counts as in flight until it reports finished, whatever the outcome.
      if (!item.isFinished()) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Checks the lifecycle, which is separate from the config-revision check isCurrentConfig. A
   * stale lifecycle is logged and its item destroyed by the callers, while an item from an older
   * config is still handled.
   */
  public static boolean isCallbackCurrent(AdItem adItem) {
    boolean current = mConfigState.isCurrentLifecycle(adItem.callback);
    if (!current) {
      AdEventLogger.logCallback(
              "banner", adItem.callback, adItem.getAdUnitId(), "callback", "discarded_lifecycle",
              mConfigState.getRevision(), "忽略旧生命周期的 banner 回调");
    }
    return current;
  }

  /**
   * Returns the first item in list order that is loaded, ready and no longer pending display,
   * which is the one already on screen; null if there is none.
   */
  private static AdItem getCurShowAdItem() {
    AdItem result = null;
    AdItem item;
    Iterator iterator = mBannerAdItemList.iterator();
    do {
      if (!iterator.hasNext()) {
        return result;
      }

      item = (AdItem) iterator.next();
    } while (!item.isLoaded() || !item.isReady() || item.isPendingDisplay());

    result = item;
    return result;
  }

  /**
   * Picks among loaded, ready, pending items. An item from the current config beats an older one,
   * and within the same group the lower priority wins. For example, old-config priority 1 loses to
   * current priority 5. Two current items with priorities 2 and 9999 give 2, and on equal priority
   * the earlier item stays.
   */
  private static AdItem getNextShowAdItem() {
    AdItem adItem = null;
    float minPriority;
    AdItem item;
    minPriority = 2147483647;
    Iterator iterator = mBannerAdItemList.iterator();

    while (iterator.hasNext()) {
      item = (AdItem) iterator.next();
      if (item.isLoaded() && item.isReady() && item.isPendingDisplay()
          && (adItem == null
          || (getConfigState().isCurrentConfig(item.callback) && !getConfigState().isCurrentConfig(adItem.callback))
          || (getConfigState().isCurrentConfig(item.callback) == getConfigState().isCurrentConfig(adItem.callback)
          && item.getPriority() < minPriority))) {
        minPriority = item.getPriority();
        adItem = item;
      }
    }
    return adItem;
  }

  /**
   * All four must hold; AdmobAdMgr.IsScreenOutAds() must be false.
   */
  public static boolean isBannerShowable() {
    return mEnabled && mBannerCanShow && mBannerVisible && !AdmobAdMgr.IsScreenOutAds();
  }

  /**
   * True when any of the four fullscreen sources reports showing; refreshBannerVisible hides every
   * banner then.
   */
  public static boolean isFullscreenAdShowing() {
    return AdmobWaterfallContainer.isRealShowingAd()
        || RewardedAdManager.isRealShowingAd()
        || AdmobAppOpenAd.isShowingNativeOpenAd()
        || AdmobAdMgr.isIIGImmersiveDisplayPopupAdShow();
  }

  public static boolean isAdsEnabled() {
    return mEnabled;
  }

  public static boolean isClickAdAndJump() {
    return mIsClickAdAndJump;
  }

  public static void resumeRequestAd() {
    ToolsLogUtils.i(TAG, "resumeRequestAd");
    mPauseRequestAd = false;
  }

  public static void pauseRequestAd() {
    ToolsLogUtils.i(TAG, "pauseRequestAd");
    mPauseRequestAd = true;
  }

  /**
   * 禁止 banner 展示
   */
  public static void refreshAds() {
    setBannerCanShow(false);
  }
  /**
   * 允许 banner 展示，并延迟重置点击跳转标记
   */
  public static void forceRefreshAds() {
    setBannerCanShow(true);
    delayResetIsClickAdAndJump();
  }

  /**
   * Sets mLoadRequested before any gate, so a refused call still lets later config changes restart
   * loading. Keeps one request or cached item at a time. Returns false when skipped or when
   * activity, config, pause or enabled state block it, and true otherwise.
   */
  public static boolean requestAd() {
    mLoadRequested = true;
    ToolsLogUtils.i(TAG, "requestAd");

    if (hasRequestingAdItem() || getNextShowAdItem() != null) {
      AdEventLogger.logEvent(
              "request_skipped",
              "banner 已有在途请求或待展示缓存",
              "format=banner,"
                      + "reason=capacity,"
                      + "has_in_flight="
                      + hasRequestingAdItem()
                      + ","
                      + "has_next_cache="
                      + (getNextShowAdItem() != null));
      return false;
    } else if (mAppActivity == null || !mIsAdsConfigInit || mPauseRequestAd || !mEnabled) {
      return false;
    } else {
      AdItem.AdType waType = getCurrentAdType();
      ToolsLogUtils.i(TAG, "requestAd waType=" + waType.toString());
      if (waType == AdItem.AdType.Normal) {
        requestNormalBannerAd();
      } else if (waType == AdItem.AdType.Native) {
        requestNativeBannerAd();
      }
      return true;
    }
  }

  public static void initBannerAds(Activity activity, FrameLayout frameLayout, String adsConfigStr,
      AdmobBannerAdTrackListener adListener) {
    AdCallbackHolder configState = getConfigState();
    // Config state and every route field are reset before the new activity, layout and local list
    // are installed.
    configState.reset();
    mConfigTrigger = "initial";
    mLoadRequested = false;
    mConfigSelection = null;
    mSecondarySelection = null;
    mAppActivity = activity;
    mFrameTarget = frameLayout;
    mConfigStr = adsConfigStr;
    mBannerAdTrackListener = adListener;
    mFrozenPrimaryConfigs = new ArrayList();
    mFrozenSecondaryConfigs = new ArrayList();
    mSwitchCondition = SwitchCondition.createDefault();
    mProfileSwitched = false;
    mCampaignRouteLogContext = null;

    initBannerLayoutInfo();
    initShowTime();
    initAdsConfig();

    // The local list is registered directly instead of through applyAdsConfig, so registering it
    // schedules no request timer.
    configState.applyConfig(
            configFingerprint(mAdsConfigs),
            "code_local",
            "banner_local");

    // Banners the game enabled before this init get their first request here, since
    // setBannerEnabled schedules only on a false-to-true change.
    if (mEnabled) {
      scheduleAdsRequest(0);
    }
    // Passing the unchanged flag schedules nothing but still posts a visibility refresh.
    setBannerEnabled(mEnabled);
  }

  /**
   * Splits the local string on semicolons and parses each part on its own, keeping only the part's
   * first entry. Priority is the part's position, except the last part, which gets 9999. For
   * example "a;b;c" gives 1, 2 and 9999, and "a;b;" gives 1 and 9999 because split drops the
   * trailing empty part. A part that parses to nothing is skipped but still uses up its position.
   */
  private static void initAdsConfig() {
    String configStr = mConfigStr;
    mAdsConfigs.clear();
    mAdConfigCount = 0;
    mAdIndex = 0;
    mIsAdsConfigInit = false;
    String[] adsConfigArray = configStr.split(";");
    for (int i = 0; i < adsConfigArray.length; ++i) {
      AdConfigSet set = AdConfigSet.parse(adsConfigArray[i] + ";", AdConfigSet.AdListFormat.BANNER);
      List list = buildBannerConfigs(set);
      if (list.isEmpty()) {
        continue;
      }
      BannerAdConfig config = (BannerAdConfig) list.get(0);
      config.priority = (i + 1 == adsConfigArray.length ? 9999 : (i + 1));
      ToolsLogUtils.i(TAG, "initAdsConfig item=" + config);
      mAdsConfigs.add(config);
    }

    if (mAdsConfigs.size() > 0) {
      mAdIndex = 0;
      mIsAdsConfigInit = true;
      mAdConfigCount = mAdsConfigs.size();
      ToolsLogUtils.i(TAG, "initAdsConfig mAdConfigCount=" + mAdConfigCount);
    }
  }

  /**
   * Created once with wrap-content size at bottom centre; resetAll nulls it so the next init
   * rebuilds it.
   */
  private static void initBannerLayoutInfo() {
    if (mBannerLayoutInfo != null) {
      return;
    }
    mBannerLayoutInfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    mBannerLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
  }

  /**
   * Campaign variant of initBannerAds: it freezes the primary and secondary lists, then decides at
   * once which one to apply. mConfigSelection is null here, so applyAdsConfig labels with its
   * placeholder.
   */
  private static void initCampaignData(Activity activity, FrameLayout layout,
      AdConfigSet primaryConfig, AdConfigSet secondaryConfig,
      SwitchCondition switchCondition, int currentLevel, int currentMonster,
      AdmobBannerAdTrackListener adListener, CampaignAdRouteLogs.CampaignRouteContext logContext) {
    AdCallbackHolder configState = getConfigState();
    configState.reset();
    mConfigTrigger = "initial";
    mLoadRequested = false;
    mConfigSelection = null;
    mSecondarySelection = null;
    mAppActivity = activity;
    mFrameTarget = layout;
    mConfigStr = "";
    mBannerAdTrackListener = adListener;
    mSwitchCondition = switchCondition == null ? SwitchCondition.createDefault() : switchCondition;
    mProfileSwitched = false;
    mCampaignRouteLogContext = logContext;
    mFrozenPrimaryConfigs = buildBannerConfigs(primaryConfig);
    mFrozenSecondaryConfigs = buildBannerConfigs(secondaryConfig);

    initBannerLayoutInfo();
    initShowTime();

    // Passes false where switchToSecondaryProfile passes mProfileSwitched, so a campaign starting
    // past its switch point goes straight to the secondary list.
    boolean switchImmediately = AdDisplayRules.canDisplay(
        false,
        false,
        !mFrozenSecondaryConfigs.isEmpty(),
        mSwitchCondition,
        currentLevel,
        currentMonster
    );
    if (switchImmediately) {
      mProfileSwitched = true;
      applyAdsConfig(mFrozenSecondaryConfigs);
    } else {
      applyAdsConfig(mFrozenPrimaryConfigs);
    }
    logCampaignRoute(
        CampaignAdRouteLogs.buildRouteLogs(
            mCampaignRouteLogContext,
            mProfileSwitched ? "secondary" : "primary",
            currentLevel,
            currentMonster
        )
    );

    // A banner enabled before this init needs an explicit first request, because setBannerEnabled
    // with the same value schedules nothing.
    if (mEnabled) {
      scheduleAdsRequest(0);
    }
    setBannerEnabled(mEnabled);
  }

  // 在主线程刷新 banner 的显示状态
  public static void refreshBannerVisible() {
    if (mAppActivity != null) {
      mAppActivity.runOnUiThread(new Runnable() {
        public void run() {
          ToolsLogUtils.i(TAG, "updateBannerVisible mBannerAdItemList=" + mBannerAdItemList);

          final boolean isShowable = isBannerShowable();

          // 全屏广告展示时强制隐藏
          if (isFullscreenAdShowing() || (!isShowable)) {
            Iterator iterator = mBannerAdItemList.iterator();
            while (iterator.hasNext()) {
              AdItem item = (AdItem) iterator.next();
              item.setVisibility(View.GONE);
            }

            stopShowCountdown();

            return;
          }

          AdItem curAdItem = peekCurShowAdItem();
          AdItem nextAdItem = peekNextShowAdItem();

          if (curAdItem != null){
            long totalShowTime = curAdItem.getDisplayTime();
            // For example, with max 30000 ms and 12000 ms displayed, deltaTime is 18000 and the
            // countdown is 18050. The extra 50 ms lets the limit be reached before the refresh
            // fires.
            long deltaTime = getMaxShowTime() - totalShowTime;

            ToolsLogUtils.i(TAG, "updateBannerVisible curShowAdItem=" + curAdItem);
            ToolsLogUtils.i(TAG, "updateBannerVisible totalShowTime=" + totalShowTime
                    + ", deltaTime=" + deltaTime);

            if (deltaTime > 0){
              ToolsLogUtils.i(TAG, "updateBannerVisible curAd not maxShowTime");
              curAdItem.setVisibility(View.VISIBLE);
              scheduleShowCountdown(deltaTime + 50);

            } else {
              // curAd ShowTime >= getMaxShowTime()
              if (nextAdItem == null){
                // With no replacement cached, the current banner stays up. Its display time goes
                // through accumulateDisplayTime and the countdown restarts from what remains.
                ToolsLogUtils.i(TAG, "updateBannerVisible curAd maxShowTime no nextAd");
                curAdItem.accumulateDisplayTime(getMaxShowTime());
                long curDelatTime = getMaxShowTime() - curAdItem.getDisplayTime();
                curAdItem.setVisibility(View.VISIBLE);
                scheduleShowCountdown(curDelatTime + 50);

              } else {
                ToolsLogUtils.i(TAG, "updateBannerVisible nextShowAdItem=" + nextAdItem);
                ToolsLogUtils.i(TAG, "updateBannerVisible curAd maxShowTime has nextAd");
                // The expired banner is destroyed and dropped before the cached one is shown, so
                // only one is visible.
                curAdItem.destroy();
                getBannerAdItemList().remove(curAdItem);

                long curDelatTime = getMaxShowTime() - nextAdItem.getDisplayTime();
                nextAdItem.setVisibility(View.VISIBLE);
                scheduleShowCountdown(curDelatTime + 50);
              }
            }

          } else {
            if (nextAdItem != null){
              ToolsLogUtils.i(TAG, "updateBannerVisible no curAd has nextAd");
              ToolsLogUtils.i(TAG, "updateBannerVisible nextShowAdItem=" + nextAdItem);

              long curDelatTime = getMaxShowTime() - nextAdItem.getDisplayTime();
              nextAdItem.setVisibility(View.VISIBLE);
              scheduleShowCountdown(curDelatTime + 50);

            } else {
              ToolsLogUtils.i(TAG, "updateBannerVisible no curAd not nextAd");
            }
          }
        }
      });
    }
  }

  /**
   * Records an analytics event whenever this is called while no loaded item exists.
   */
  public static void setBannerVisible(boolean flag) {
    ToolsLogUtils.i(TAG, "setBannerVisible b=" + flag);
    mBannerVisible = flag;

    if (!hasShowableBannerItem()) {
      FirebaseAnalyticsMgr.trackEvent("No_Banner_Ad", true);
    }

    refreshBannerVisible();
  }

  /**
   * Reads the remote show time only when remote config is in use. Null, empty and "0" keep the
   * current value. A value such as "45000" sets 45 s, and a parse failure leaves the previous
   * value.
   */
  private static void initShowTime() {
    String rcStr = AdmobAdMgr.useRemoteConfig() ? RemoteConfigMgr.getString("bannershowtime") : "";
    ToolsLogUtils.i(TAG, "initShowTime rcStr=" + rcStr);

    if (rcStr == null || rcStr.equals("") || rcStr.equals("0")) {
      rcStr = String.valueOf(mMaxShowTime);
      ToolsLogUtils.i(TAG, "getConfigStr LocalConfig rcStr=" + rcStr);
    }

    try {
      mMaxShowTime = Integer.valueOf(rcStr);
      ToolsLogUtils.i(TAG, "initShowTime mMaxShowTime=" + mMaxShowTime);
    } catch (Exception e) {
      e.printStackTrace();
      ToolsLogUtils.e(TAG, "initShowTime fail. ex=" + e.getMessage());
    }
  }

  public static void startCampaignBanner(
      Activity activity, FrameLayout layout, CampaignAdRouteResolver.FormatPair pair,
      SwitchCondition switchCondition, String campaignId, int currentLevel, int currentMonster,
      AdmobBannerAdTrackListener listener) {
    // Builds the route log context and delegates; pair must be non-null here because its configs
    // are read directly.
    CampaignAdRouteLogs.CampaignRouteContext logContext =
        new CampaignAdRouteLogs.CampaignRouteContext(campaignId, "banner", pair);
    initCampaignData(
        activity,
        layout,
        pair.primaryConfig,
        pair.secondaryConfig,
        switchCondition,
        currentLevel,
        currentMonster,
        listener,
        logContext
    );
  }

  // 计算自适应 banner 尺寸：优先用容器宽度，其次用窗口去掉系统栏后的宽度，最后用屏幕宽度
  public static AdSize getAdSize() {
    // Without an activity, a 0x0 size is returned.
    if (mAppActivity == null) {
      return new AdSize(0, 0);
    }
    int widthPixels = mFrameTarget == null ? 0 : mFrameTarget.getWidth();
    if (widthPixels <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics windowMetrics = mAppActivity.getWindowManager().getCurrentWindowMetrics();
      Rect bounds = windowMetrics.getBounds();
      Insets insets = windowMetrics.getWindowInsets()
          .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      widthPixels = Math.max(0, bounds.width() - insets.left - insets.right);
    }
    if (widthPixels <= 0) {
      widthPixels = mAppActivity.getResources().getDisplayMetrics().widthPixels;
    }
    float density = mAppActivity.getResources().getDisplayMetrics().density;
    // Converts pixels to dp: 1080 px at density 2.75 gives 392, and Math.max keeps the width at
    // least 1.
    int adWidth = Math.max(1, (int) (widthPixels / density));
    mAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppActivity, adWidth);
    ToolsLogUtils.i(TAG, "getAdSize widthPixels=" + widthPixels + ", density=" + density
        + ", adWidth=" + adWidth + ", adSize=" + mAdSize);
    return mAdSize;
  }

  /**
   * Applies a campaign route for banners and ends by reloading the show time. A route without a
   * primary value is rejected if a campaign list is already frozen, and otherwise falls back to
   * the local string. A route with a primary value also refreshes the frozen lists, the secondary
   * selection and the switch condition.
   */
  public static void applyCampaignRoute(
      CampaignAdRouteResolver.FormatPair pair,
      SwitchCondition switchCondition,
      String campaignId,
      String trigger,
      int currentLevel,
      int currentMonster) {
    ParsedAdConfig selection;
    AdConfigSet configSet;
    String origin;
    String label;
    if (pair == null || pair.primary.rawValue == null || pair.primary.rawValue.isEmpty()) {
      // Keeps the frozen campaign lists in place and only logs the rejection.
      if (!mFrozenPrimaryConfigs.isEmpty()) {
        ParsedAdConfig rejected = ParsedAdConfig.of(null, "remote", "banner", campaignId);
        AdCallbackHolder configState = getConfigState();
        AdEventLogger.logConfig("banner", trigger, rejected, configState.current().configHash, "rejected",
                configState.getRevision());
        return;
      }
      configSet = mConfigStr.trim().isEmpty()
              ? AdConfigSet.empty()
              : AdConfigSet.parse(mConfigStr, AdConfigSet.AdListFormat.BANNER);
      label = "banner_local";
      origin = "code_local";
    } else {
      configSet = pair.primaryConfig;
      origin = pair.primary.source.equals("remote_config")
              ? RemoteConfigMgr.getSource(pair.primary.displayValue) : pair.primary.source;
      label = pair.primary.displayValue;
      // Frozen lists and switch state are replaced only when the primary list parsed. Replacing
      // them also clears mProfileSwitched, so the secondary condition is checked afresh.
      if (configSet != null) {
        mSecondarySelection = pair.secondaryConfig != null
            ? ParsedAdConfig.of(pair.secondaryConfig,
                pair.secondary.source.equals("remote_config")
                    ? RemoteConfigMgr.getSource(pair.secondary.displayValue)
                    : pair.secondary.source,
                pair.secondary.displayValue, campaignId)
            : null;
        mSwitchCondition = switchCondition;
        mFrozenPrimaryConfigs = buildBannerConfigs(pair.primaryConfig);
        mFrozenSecondaryConfigs = buildBannerConfigs(pair.secondaryConfig);
        mProfileSwitched = false;
      }
    }
    mConfigTrigger = trigger;
    selection = ParsedAdConfig.of(configSet, origin, label, campaignId);
    mConfigSelection = selection;
    // A primary value that failed to parse is logged as rejected and leaves the live list
    // untouched.
    if (configSet == null) {
      AdCallbackHolder configState = getConfigState();
      AdEventLogger.logConfig("banner", trigger, selection, configState.current().configHash, "rejected",
              configState.getRevision());
      return;
    }
    List configs = buildBannerConfigs(configSet);
    // Gives local fallbacks the same 9999 last-entry priority that initAdsConfig assigns.
    if ("code_local".equals(origin) && !configs.isEmpty()) {
      ((BannerAdConfig) configs.get(configs.size() - 1)).priority = 9999;
    }
    applyAdsConfig(configs);
    initShowTime();
  }

  private static void logCampaignRoute(List list) {
    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
      String message = (String) iterator.next();
      ToolsLogUtils.i(TAG, message);
    }
  }

  /**
   * Switches at most once per route: AdDisplayRules.canDisplay sees mProfileSwitched and the
   * secondary list's presence, and the method returns early unless it allows the switch.
   * applyAdsConfig then treats an identical secondary list as unchanged.
   */
  public static synchronized void switchToSecondaryProfile(int currentLevel, int currentMonster) {
    if (!AdDisplayRules.canDisplay(
        false,
        mProfileSwitched,
        !mFrozenSecondaryConfigs.isEmpty(),
        mSwitchCondition,
        currentLevel,
        currentMonster
    )) {
      return;
    }

    mProfileSwitched = true;
    mConfigTrigger = "secondary_condition";
    if (mSecondarySelection != null) {
      mConfigSelection = mSecondarySelection;
    }
    applyAdsConfig(mFrozenSecondaryConfigs);
    logCampaignRoute(
        CampaignAdRouteLogs.buildSwitchLogs(
            mCampaignRouteLogContext,
            currentLevel,
            currentMonster
        )
    );
  }

  /**
   * Stores the flag and reapplies visibility; refreshAds and forceRefreshAds both go through here.
   */
  public static void setBannerCanShow(boolean b) {
    ToolsLogUtils.i(TAG, "setBannerCanShow b=" + b);
    mBannerCanShow = b;
    refreshBannerVisible();
  }

  /**
   * Requests the config at mAdIndex as a native banner. Only the last config's item is marked
   * visible, which onBannerAdItemLoadFail requires before backing off. The item gets the current
   * callback before it joins the list and requests, and the index advances afterwards. For
   * example, with 3 configs index 2 marks visible and wraps to 0.
   */
  private static void requestNativeBannerAd() {
    BannerAdNative adItem = new BannerAdNative();

    BannerAdConfig config = (BannerAdConfig) mAdsConfigs.get(mAdIndex);
    config.adType = AdItem.AdType.Native;

    int adIndex = mAdIndex;
    float priority = config.priority;
    AdCallbackHolder.AdCallback callback;
    String adId = config.adId;
    boolean useAdManager = config.useAdManagerRequest;
    if (adIndex + 1 == mAdConfigCount) {
      adItem.setVisible(true);
    }

    adItem.setup(mAppActivity, adIndex, priority, adId, mFrameTarget, mBannerLayoutInfo,
            mBannerAdTrackListener, useAdManager);

    callback = getConfigState().current();
    adItem.callback = callback;
    AdEventLogger.logRequest("banner", adItem.callback, adId, adItem.isVisible());

    mBannerAdItemList.add(adItem);
    adItem.requestAd();
    increaseIndex();
  }

  /**
   * Same sequence as requestNativeBannerAd, but builds a normal banner through initBanner.
   */
  private static void requestNormalBannerAd() {
    BannerAdNormal adItem = new BannerAdNormal();

    BannerAdConfig config = (BannerAdConfig) mAdsConfigs.get(mAdIndex);
    config.adType = AdItem.AdType.Normal;

    int adIndex = mAdIndex;
    float priority = config.priority;
    AdCallbackHolder.AdCallback callback;
    String adId = config.adId;
    boolean useAdManager = config.useAdManagerRequest;
    if (adIndex + 1 == mAdConfigCount) {
      adItem.setVisible(true);
    }

    adItem.initBanner(mAppActivity, adIndex, priority, adId, mFrameTarget, mBannerLayoutInfo,
            mBannerAdTrackListener, useAdManager);

    callback = getConfigState().current();
    adItem.callback = callback;
    AdEventLogger.logRequest("banner", adItem.callback, adId, adItem.isVisible());

    mBannerAdItemList.add(adItem);
    adItem.requestAd();
    increaseIndex();
  }

  private static void resetIndex() {
    mAdIndex = 0;
  }

  private static void increaseIndex() {
    // Wraps around the list: with 3 configs the index goes 0, 1, 2, 0.
    mAdIndex = (mAdIndex + 1) % mAdConfigCount;
  }

  // 启动下次显示Countdown
  private static void startShowCountdownTimer(long timeMS) {
    try {
      ToolsLogUtils.i(TAG, "startShowCountdownTimer delay=" + timeMS);
      endShowCountdownTimer();
      mShowCountdownTimer = GameTimerMgr.addCountDownTask(0L, timeMS, 1000L, new GameTimerMgr.OnCountDownTickListener() {
        public void onTick(long millisUntilFinished) {
          ToolsLogUtils.i(TAG, "startShowCountdownTimer tick leftTime=" + millisUntilFinished);
        }
        public void onFinish() {
          stopShowCountdown();
          Activity activity = getAppActivity();
          if (activity == null) return;
          activity.runOnUiThread(new Runnable() {
            public void run() {
              refreshBannerVisible();
            }
          });
        }
      }, "BannerAd");
    } catch (Exception e) {
      e.printStackTrace();
      ToolsLogUtils.e(TAG, "startNativeUpdateTimer ex=" + e.getMessage());
    }
  }

  // 关闭显示倒计时器
  private static void endShowCountdownTimer() {
    ToolsLogUtils.d(TAG, "endShowCountdownTimer");
    GameTimerMgr.cancelTimer(mShowCountdownTimer);
    mShowCountdownTimer = null;
  }

  // 启动广告拉取请求的倒计时器
  static public void scheduleAdsRequest(long delayMS) {
    // Moves to the scheduler thread first, so mAdsTimer is replaced only on that thread.
    if (!AdTaskScheduler.isSchedulerThread()) {
      AdTaskScheduler.post(() -> scheduleAdsRequest(delayMS));
      return;
    }
    mLoadRequested = true;
    ToolsLogUtils.d(TAG, "startAdsTimer delay=" + delayMS);
    // Captured now, so a timer that fires after a config change ends without requesting.
    AdCallbackHolder.AdCallback callback = getConfigState().current();
    cancelAdsTimer();
    mAdsTimer = AdTaskScheduler.schedule(() -> {
      if (!getConfigState().isCurrentConfig(callback)) return;
      cancelAdsTimer();
      Activity activity = getAppActivity();
      // Without an activity the request is retried after the no-network delay instead of being
      // dropped.
      if (activity == null){
        ToolsLogUtils.e(TAG, "startAdsTimer no Activity");
        long tryConnectDelayMS = AdmobAdMgr.getNoNetworkDelayTime();
        scheduleAdsRequest(tryConnectDelayMS);
      }else {
        activity.runOnUiThread(new AdsRequestTask(callback));
      }
    }, delayMS, TAG);
  }

  // 关闭Admob 广告拉取请求的定时器
  public static void cancelAdsTimer() {
    ToolsLogUtils.d(TAG, "endAdsTimer");
    GameTimerMgr.cancelTimer(mAdsTimer);
    mAdsTimer = null;
  }

  public static boolean isRequestPaused() {
    return mPauseRequestAd;
  }

  /**
   * Orders configs by priority with a 0.0001 tolerance; 1.00005 and 1.0 compare as equal.
   */
  public static class BannerAdConfig implements Comparable {
    public AdItem.AdType adType = AdItem.AdType.Unknown;
    public boolean useAdManagerRequest = false;

    public float priority = 9999;
    public String adId = "";

    public int comparePriority(BannerAdConfig another) {
      double delta = this.priority - another.priority;

      if (delta >= 0.0001) {
        return 1;
      } else {
        return delta <= -0.0001 ? -1 : 0;
      }
    }

    public int compareTo(Object obj) {
      return comparePriority((BannerAdConfig) obj);
    }

    @Override
    public String toString() {
      return "[adType=" + adType.toString() + ", useAdManagerRequest=" + useAdManagerRequest
          + ", priority=" + priority + ", adId=" + adId + "]";
    }
  }

  /**
   * Invalidates the config state before the timers are cancelled and the items destroyed, then
   * clears the list, configs and view references. mEnabled and mBannerCanShow are kept, so the
   * next initBannerAds sees the earlier enabled state and schedules its first request when it is
   * set.
   */
  public static void resetAll() {
    AdCallbackHolder configState = getConfigState();

    configState.invalidate();

    mLoadRequested = false;
    cancelAdsTimer();
    endShowCountdownTimer();

    Iterator iterator = mBannerAdItemList.iterator();
    while (iterator.hasNext()) {
      AdItem item = (AdItem) iterator.next();
      item.destroy();
    }
    mBannerAdItemList.clear();

    mAdsConfigs.clear();
    mAdConfigCount = 0;
    mAdIndex = 0;
    mIsAdsConfigInit = false;
    mBannerVisible = false;
    mPauseRequestAd = false;

    mAdSize = null;
    mBannerLayoutInfo = null;
    mBannerAdTrackListener = null;
    mFrameTarget = null;
    mAppActivity = null;
  }
}

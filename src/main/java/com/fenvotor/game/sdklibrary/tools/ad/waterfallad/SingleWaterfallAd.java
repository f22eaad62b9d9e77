/*
 * Walks one worker through an ordered list of ad configs, one entry per request. initData supplies
 * the activity, target frame, configs and tracking listener, and startRequest opens an inclusive
 * index range and a round. Each request is a timer tick: startAdsTimer schedules the tick on the
 * scheduler thread, and the tick posts AdsTimerTask to the UI thread, which calls requestAd.
 * requestAd builds an item for mCurIndex, registers it with AdmobWaterfallContainer, advances the
 * index and starts the load. A failed load of the current request re-arms the timer to try the
 * next entry, and a successful load ends the range. All state is static, so startRequest refuses a
 * second range while one is running.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdCallbackHolder;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdEventLogger;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdTaskScheduler;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public abstract class SingleWaterfallAd
{
    private static final String TAG = "WaterfallAdSingle";

    // 全局只属于当前worker维护的信息
    private static Activity mAppActivity;
    /**
     * Passed to native and inline banner items at setup; full-screen items are not given it.
     */
    private static FrameLayout mFrameTarget;

    /**
     * The index into this list is the waterfall position. initData and resetConfigs refill this
     * same instance in place, so later changes to a caller's list do not reach it.
     */
    private static List<AdmobWaterfallContainer.WaterfallAdConfig> mWaterfallAdsConfigs = new ArrayList<>();

    // 当前加载状态，是否开始，当前索引，最大索引，当前round
    private static int mCurIndex = 0;
    /**
     * Inclusive upper bound of the running range. With the reset value -1 and mCurIndex 0,
     * requestAd finds 0 > -1 and stops.
     */
    private static int mMaxIndex = -1;
    /**
     * Set to true only by startRequest. It is cleared when the range runs out, on an unknown type,
     * when the current request loads, or by clearData and resetConfigs; requestAd does nothing
     * while it is false.
     */
    private static boolean mIsRequesting = false;
    /**
     * Copied into every item built during the range.
     */
    private static int mCurRound = 0;

    // 定时器
    private static ScheduledFuture<?> mAdsTimer;

    /**
     * Read at run time by getFullAdTrackListener, so it may be null after clearData; every
     * forwarding task checks for that.
     */
    private static AdmobFullAdTrackListener mFullAdTrackListener = null;

    /**
     * 初始化数据，确定瀑布流广告配置
     *
     * @param appActivity 主activity
     * @param frameTarget 槽位
     * @param waterfallAdsConfigs 瀑布流广告配置
     * @param trackListener 广告事件监听
     */
    public static void initData(Activity appActivity, FrameLayout frameTarget, List waterfallAdsConfigs, AdmobFullAdTrackListener trackListener)
    {
        ToolsLogUtils.i(TAG, "initData");

        mAppActivity = appActivity;
        mFrameTarget = frameTarget;

        mWaterfallAdsConfigs.clear();
        mWaterfallAdsConfigs.addAll(waterfallAdsConfigs);

        mFullAdTrackListener = trackListener;
    }

    /**
     * 清除数据
     *
     */
    public static void clearData()
    {
        // The pending tick is cancelled first. A tick that still fires finds mAppActivity null and
        // posts nothing.
        endAdsTimer();
        mWaterfallAdsConfigs.clear();
        mIsRequesting = false;
        mMaxIndex = -1;
        mCurIndex = 0;
        mCurRound = 0;
        mFullAdTrackListener = null;
        mFrameTarget = null;
        mAppActivity = null;
    }

    /**
     * Callbacks call this inside their GL-thread tasks, so they use the listener current when the
     * task runs, not the one present when the ad was requested.
     */
    static AdmobFullAdTrackListener getFullAdTrackListener()
    {
        return mFullAdTrackListener;
    }

    /**
     * 开始请求定时器
     *
     * @param delay 延时毫秒数
     */
    public static void startAdsTimer(final int delay)
    {
        // Arming always happens on the scheduler thread. A call from any other thread re-posts
        // itself with the same delay and returns at once.
        if (!AdTaskScheduler.isOnSchedulerThread())
        {
            AdTaskScheduler.post(new Runnable()
            {
                public void run()
                {
                    startAdsTimer(delay);
                }
            });
            return;
        }

        // The callback is captured now so that a tick belonging to an older callback can be
        // dropped when it fires, and again inside AdsTimerTask.
        final AdCallbackHolder.AdCallback callback = AdmobWaterfallContainer.getCurrentCallback();
        // At most one tick is left pending. Two quick calls leave only the later delay in force.
        endAdsTimer();

        ToolsLogUtils.i(TAG, "startAdsTimer delay=" + delay);

        mAdsTimer = AdTaskScheduler.schedule(new Runnable()
        {
            public void run()
            {
                if (!AdmobWaterfallContainer.isCallbackValid(callback))
                {
                    return;
                }

                // Drops the handle of the future that is now running, so a later endAdsTimer does
                // not act on it.
                endAdsTimer();
                Activity activity = mAppActivity;
                // If clearData ran in the meantime, the activity is null and the tick ends here.
                if (activity != null)
                {
                    activity.runOnUiThread(new AdsTimerTask(callback));
                }
            }
        }, delay, TAG);
    }

    //结束请求定时器，取消定时器
    public static void endAdsTimer()
    {
        ToolsLogUtils.i(TAG, "endAdsTimer");
        GameTimerMgr.cancelTimer(mAdsTimer);
        mAdsTimer = null;
    }

    //检查索引是否合法
    public static boolean isIndexValid(int curIndex)
    {
        // An empty list rejects every index. Otherwise only the upper bound is tested.
        if (mWaterfallAdsConfigs.isEmpty())
        {
            return false;
        }

        return curIndex < mWaterfallAdsConfigs.size();
    }

    public static AdmobWaterfallContainer.AdType getCurAdType(int curIndex)
    {
        // Any out-of-range index maps to Unknown. For example, with 5 configs, index 5 gives
        // Unknown, which requestAd treats as a stop.
        if (curIndex < mWaterfallAdsConfigs.size() && curIndex >= 0)
        {
            return mWaterfallAdsConfigs.get(curIndex).adType;
        }

        AdmobWaterfallContainer.AdType type = AdmobWaterfallContainer.AdType.Unknown;
        ToolsLogUtils.i(TAG, "getCurAdType type=" + type);
        ToolsLogUtils.i(TAG, "cur type is Unknown, water fall ad will stop");
        return type;
    }

    //索引自增步长
    private static int getStep()
    {
        return 1;
    }


    // 确定索引自增
    private static void increaseIndex()
    {
        // The log shows both values, for example "mCurIndex=3->4".
        int step = getStep();
        int curIndex = mCurIndex;
        mCurIndex = curIndex + step;

        ToolsLogUtils.i(TAG, "increaseIndex step=" + step + ", mCurIndex=" + curIndex + "->" + mCurIndex);
    }

    /**
     * 请求广告，单独使用一个worker来完成请求
     * 
     */
    public static boolean requestAd()
    {
        ToolsLogUtils.i(TAG, "requestAd");

        // Returns without re-arming the timer, so the chain stays stopped until the next
        // startRequest.
        if (mAppActivity == null || mIsRequesting == false)
        {
            return false;
        }

        // 当前没有可用加载名额，开启定时器继续等待
        if (AdmobWaterfallContainer.hasFreeLoadSlot() == false)
        {
            // The index is left as it is, so the same entry is retried when the 1000 ms tick
            // fires.
            AdEventLogger.logEvent("request_wait", "\u5355 worker \u7b49\u5f85\u53ef\u7528\u52a0\u8f7d\u540d\u989d", "worker=single,index=" + mCurIndex + ",cached=" + AdmobWaterfallContainer.getCachedCount() + ",in_flight=" + AdmobWaterfallContainer.getInFlightCount());
            startAdsTimer(1000);
            return false;
        }

        // When only native ads are wanted and a native entry remains at or after mCurIndex,
        // non-native entries are skipped. For example, types Full, Full, Native starting at index
        // 0 move mCurIndex to 2. The loop may pass mMaxIndex; the range check below catches that.
        if (AdmobWaterfallContainer.isOnlyRequestNativeAd() && hasNativeAdInValidConfig())
        {
            while (mCurIndex < mWaterfallAdsConfigs.size())
            {
                if (getCurAdType(mCurIndex) == AdmobWaterfallContainer.AdType.NativeAd)
                {
                    break;
                }
                mCurIndex++;
            }
        }

        // 查看当前索引配置
        AdmobWaterfallContainer.AdType waType = getCurAdType(mCurIndex);
        ToolsLogUtils.i(TAG, "requestAd waType=" + waType.toString());

        // 索引无效，当前规划的槽位的广告的请求已经结束
        if (mCurIndex > mMaxIndex) {
            mIsRequesting = false;
            ToolsLogUtils.i(TAG, "requestAd mCurIndex(" + mCurIndex + ")>mMaxIndex(" + mMaxIndex + "), stop and return");
            return false;
        }

        // 请求order广告，创建广告item，开启请求，处理回调
        if (waType == AdmobWaterfallContainer.AdType.FullAd) {
            requestFullAd();
        } else if (waType == AdmobWaterfallContainer.AdType.NativeAd) {
            requestNativeAd();
        } else if (waType == AdmobWaterfallContainer.AdType.InlineBannerAd) {
            requestInlineBannerAd();
        } else if (waType == AdmobWaterfallContainer.AdType.RewardAd) {
            // A reward entry has no item here: it is skipped and the next entry asked.
            increaseIndex();
            // Recursion goes one level deeper for each consecutive reward entry. It ends at the
            // range check or at a non-reward type.
            return requestAd();
        } else {
            // Unknown arises when the range reaches past the config list. The range then ends
            // early.
            mIsRequesting = false;
            ToolsLogUtils.i(TAG, "requestAd waType=" + waType + ", stop and return");
            return false;
        }
        return true;
    }

    /**
     * Scans to the end of the list rather than to mMaxIndex, so a native entry beyond the range
     * still turns on the skip loop.
     */
    private static boolean hasNativeAdInValidConfig()
    {
        for (int i = mCurIndex; i < mWaterfallAdsConfigs.size(); i++)
        {
            if (mWaterfallAdsConfigs.get(i).adType == AdmobWaterfallContainer.AdType.NativeAd)
            {
                return true;
            }
        }
        return false;
    }


    public static void requestFullAd()
    {
        if (isIndexValid(mCurIndex) == false)
        {
            return;
        }

        WaterfallFullAdItem fullAdItem = new WaterfallFullAdItem();
        int curIndex = mCurIndex;
        AdmobWaterfallContainer.WaterfallAdConfig waAdConfig = mWaterfallAdsConfigs.get(curIndex);
        float priority = waAdConfig.priority;
        String adUnitId = waAdConfig.adUnitId;
        AdmobWaterfallAdListener listener = getAdListener();

        // The item gets no frame. The config's isGam flag is passed through.
        fullAdItem.setup(mAppActivity, false, curIndex, priority, adUnitId, listener, 0, mCurRound, waAdConfig.isGam);
        AdmobWaterfallContainer.addRequestItem(fullAdItem);

        AdEventLogger.logEvent("single_request", "\u5355 worker \u53d1\u51fa\u5e7f\u544a\u8bf7\u6c42",
                "request_id=" + fullAdItem.configRequest.requestId + ",index=" + curIndex + ",max_index=" + mMaxIndex + ",unit=" + adUnitId);

        // The index is advanced before the load starts, so a failure callback that re-arms the
        // timer reaches the next entry instead of retrying this one.
        increaseIndex();
        fullAdItem.requestAd();
    }

    //新建NativeAd
    public static void requestNativeAd()
    {
        if (isIndexValid(mCurIndex) == false)
        {
            return;
        }

        AdmobWaterfallNativeAdItem nativeAdItem = new AdmobWaterfallNativeAdItem();
        int curIndex = mCurIndex;
        AdmobWaterfallContainer.WaterfallAdConfig waAdConfig = mWaterfallAdsConfigs.get(curIndex);
        float priority = waAdConfig.priority;
        String adUnitId = waAdConfig.adUnitId;
        AdmobWaterfallAdListener listener = getAdListener();

        // Native setup receives the target frame but no isGam flag.
        nativeAdItem.setup(mAppActivity, false, curIndex, priority, adUnitId, mFrameTarget, listener, 0, mCurRound);
        AdmobWaterfallContainer.addRequestItem(nativeAdItem);

        AdEventLogger.logEvent("single_request", "\u5355 worker \u53d1\u51fa\u5e7f\u544a\u8bf7\u6c42",
                "request_id=" + nativeAdItem.configRequest.requestId + ",index=" + curIndex + ",max_index=" + mMaxIndex + ",unit=" + adUnitId);

        // Same order as the full-screen path: register, log, advance, then load.
        increaseIndex();
        nativeAdItem.requestAd();
    }

    //新建InlineBannerAd
    public static void requestInlineBannerAd()
    {
        if (isIndexValid(mCurIndex) == false)
        {
            return;
        }

        InlineBannerAd inlineBannerAds = new InlineBannerAd();
        int curIndex = mCurIndex;
        AdmobWaterfallContainer.WaterfallAdConfig waAdConfig = mWaterfallAdsConfigs.get(curIndex);
        float priority = waAdConfig.priority;
        String adUnitId = waAdConfig.adUnitId;
        AdmobWaterfallAdListener listener = getAdListener();

        // Inline banners receive both the target frame and the isGam flag.
        inlineBannerAds.setup(mAppActivity, false, curIndex, priority, adUnitId, mFrameTarget, listener, 0, mCurRound, waAdConfig.isGam);
        AdmobWaterfallContainer.addRequestItem(inlineBannerAds);

        AdEventLogger.logEvent("single_request", "\u5355 worker \u53d1\u51fa\u5e7f\u544a\u8bf7\u6c42",
                "request_id=" + inlineBannerAds.configRequest.requestId + ",index=" + curIndex + ",max_index=" + mMaxIndex + ",unit=" + adUnitId);

        increaseIndex();
        inlineBannerAds.requestAd();
    }

    /**
     * 创建普通广告监听
     *
     * @return AdmobWaterfallAdListener 广告监听
     */
    private static AdmobWaterfallAdListener getAdListener()
    {
        // A new listener is built for each item, but it works only on static state, so every item
        // reports into this one worker. Tracking events are forwarded on the GL thread and
        // re-check isItemValid there, because the item may stop being valid before the task runs.
        return new AdmobWaterfallAdListener()
        {
            @Override
            public void onAdRequest(final AdmobWaterfallAdBaseItem baseItem)
            {
                FunctionMgr.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdmobWaterfallContainer.isItemValid(baseItem)){
                            return;
                        }
                        AdmobFullAdTrackListener listener = getFullAdTrackListener();
                        if (listener != null)
                        {
                            listener.onAdRequest(baseItem);
                        }
                    }
                });
            }

            @Override
            public void onAdLoaded(final AdmobWaterfallAdBaseItem baseItem, long loadTime)
            {
                // Items that fail isItemRequestValid are ignored completely: no tracking event and
                // no change to the waterfall.
                if (!AdmobWaterfallContainer.isItemRequestValid(baseItem))
                {
                    return;
                }

                FunctionMgr.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdmobWaterfallContainer.isItemValid(baseItem)){
                            return;
                        }
                        AdmobFullAdTrackListener listener = getFullAdTrackListener();
                        if (listener != null)
                        {
                            listener.onAdLoaded(baseItem);
                        }
                    }
                });

                // Only a load of the container's current request ends the range. Loads of other
                // valid items still reach the tracker but leave the waterfall running.
                if (AdmobWaterfallContainer.isCurrentRequest(baseItem) == false)
                {
                    return;
                }

                // The timer is not cancelled. A tick that is still pending reaches requestAd, sees
                // mIsRequesting false and returns.
                setRequesting(false);
                ToolsLogUtils.i(TAG, "onAdLoaded stop");
            }

            @Override
            public void onAdLoadError(final LoadAdError loadAdError, final AdmobWaterfallAdBaseItem baseItem, long requestCompleteTime)
            {
                if (AdmobWaterfallContainer.isItemRequestValid(baseItem) == false)
                {
                    return;
                }

                FunctionMgr.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdmobWaterfallContainer.isItemValid(baseItem)){
                            return;
                        }
                        AdmobFullAdTrackListener listener = getFullAdTrackListener();
                        if (listener != null)
                        {
                            listener.onAdFailedToLoad(baseItem,loadAdError);
                        }
                    }
                });

                if (AdmobWaterfallContainer.isCurrentRequest(baseItem) == false)
                {
                    return;
                }

                ToolsLogUtils.i(TAG, "onAdLoadError request next");
                // Delay 0 goes straight to the next entry, because the index was already advanced
                // before this item's load began.
                startAdsTimer(0);
            }

            @Override
            public void onAdTryLoadError(final AdmobWaterfallAdBaseItem baseItem)
            {
                if (AdmobWaterfallContainer.isItemRequestValid(baseItem) == false)
                {
                    return;
                }

                if (AdmobWaterfallContainer.isCurrentRequest(baseItem) == false)
                {
                    return;
                }

                ToolsLogUtils.i(TAG, "onAdTryLoadError request next");
                startAdsTimer(0);
            }

            @Override
            public void onAdShow(final AdmobWaterfallAdBaseItem baseItem)
            {
                // Show, click, dismiss and show-failure events are checked with isItemValid rather
                // than request validity, because they come after loading.
                if (AdmobWaterfallContainer.isItemValid(baseItem) == false)
                {
                    return;
                }

                FunctionMgr.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdmobWaterfallContainer.isItemValid(baseItem)){
                            return;
                        }
                        AdmobFullAdTrackListener listener = getFullAdTrackListener();
                        if (listener != null)
                        {
                            listener.onAdShow(baseItem);
                        }
                    }
                });
                // Runs on the calling thread right away, while the tracker's onAdShow waits for
                // the GL thread.
                AdmobWaterfallContainer.onItemShow(baseItem);
            }

            @Override
            public void onAdTryShowFail(AdmobWaterfallAdBaseItem baseItem)
            {
                if (AdmobWaterfallContainer.isItemValid(baseItem) == false)
                {
                    return;
                }

                AdmobWaterfallContainer.onItemTryShowFail(baseItem);
            }

            @Override
            public void onAdShowFail(AdError adError, AdmobWaterfallAdBaseItem baseItem)
            {
                if (AdmobWaterfallContainer.isItemValid(baseItem) == false)
                {
                    return;
                }

                AdmobWaterfallContainer.onItemShowFail(adError, baseItem);
            }

            @Override
            public void onAdClick(AdmobWaterfallAdBaseItem baseItem)
            {
                if (AdmobWaterfallContainer.isItemValid(baseItem) == false)
                {
                    return;
                }

                AdmobWaterfallContainer.onItemClick(baseItem);
            }

            @Override
            public void onAdDismiss(AdmobWaterfallAdBaseItem baseItem)
            {
                if (AdmobWaterfallContainer.isItemValid(baseItem) == false)
                {
                    return;
                }

                AdmobWaterfallContainer.onItemDismiss(baseItem);
            }
        };
    }


    static void setRequesting(boolean flag) {
        mIsRequesting = flag;
    }

    public static void startRequest(int minIndex, int maxIndex, int curRound)
    {
        AdEventLogger.logEvent("single_request_range", "\u542f\u52a8\u5355 worker \u7684\u8bf7\u6c42\u533a\u95f4",
                "min_index=" + minIndex + ",max_index=" + maxIndex + ",round=" + curRound + ",already_requesting=" + mIsRequesting);
        ToolsLogUtils.i(TAG, "startRequest minIndex=" + minIndex + ", maxIndex=" + maxIndex + ", curRound=" + curRound);

        // An empty range such as 3..2 is ignored and no state is changed.
        if (maxIndex < minIndex)
        {
            ToolsLogUtils.i(TAG, "startRequest maxIndex(" + maxIndex + ")<minIndex(" + minIndex + "), return");
            return;
        }

        // A running range is not replaced. The new range is dropped, not queued.
        if (mIsRequesting)
        {
            ToolsLogUtils.i(TAG, "startRequest mIsRequesting=" + mIsRequesting + ", return");
            return;
        }

        mIsRequesting = true;
        mCurIndex = minIndex;
        mMaxIndex = maxIndex;
        mCurRound = curRound;

        // Even with delay 0, the first requestAd runs only after the scheduler-thread and
        // UI-thread hops.
        startAdsTimer(0);
    }

    public static void resetConfigs(List waterfallAdsConfigs)
    {
        // Unlike clearData, the activity, frame, tracking listener and round are kept; only the
        // configs and the range state are reset.
        endAdsTimer();
        mIsRequesting = false;
        mCurIndex = 0;
        mMaxIndex = -1;
        mWaterfallAdsConfigs.clear();
        mWaterfallAdsConfigs.addAll(waterfallAdsConfigs);
    }
}

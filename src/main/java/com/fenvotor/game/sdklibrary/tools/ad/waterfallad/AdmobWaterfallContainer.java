/*
 * Runs an ad waterfall from static state. init reads remote or local config strings into a list of
 * entries sorted by priority. requestAd then walks that list through mWaterfallAdsIndex, creates
 * one item per entry and appends it to mAdItemList, and falls back to a guarantee entry once the
 * index passes the end. Item results come back through onAdShow, onAdDismiss and the show-fail
 * methods, which restart requesting through timers whose runnables run on the UI thread. showAd
 * picks the loaded, unshown item with the lowest priority value, or two native items shown
 * together. A daily show counter, stored as time;day;num, can switch the list to a second config
 * group; route and legacy refreshes replace the list and pass any change to the single worker.
 * requestAd returns false until a config has been applied.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.DeviceMgr;
import com.fenvotor.game.sdklibrary.tools.ErrorLogger;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.config.AdConfigSet;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteResolver;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.IntLogUtil;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.StringLogUtil;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.TimeUtil;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdCallbackHolder;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.SwitchCondition;
import com.google.android.gms.ads.AdError;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so the whole waterfall is one shared state:
 * every caller reads and changes the same item list, indexes and timers.
 */
public abstract class AdmobWaterfallContainer
{
    /**
     * 广告类型
     */
    public enum AdType {

        /**
         * Default value, as in a fresh WaterfallAdConfig.
         */
        Unknown,

        // 插屏
        FullAd,

        // 原生
        NativeAd,

        // 激励广告
        RewardAd,

        // 横幅广告
        InlineBannerAd;
    }

    /**
     * One waterfall entry. isGam marks an entry loaded through Ad Manager.
     */
    public static final class WaterfallAdConfig implements Comparable  {
        /**
         * parseConfigItem rejects an entry that stays Unknown, so only route-built or hand-built
         * configs can carry it, and refreshRouteConfig drops those too.
         */
        public AdType adType = AdType.Unknown;
        /**
         * Lower values are preferred: lists are sorted ascending and getBestAdItem picks the
         * smallest value.
         */
        public float priority = 9999.0f;
        public String adUnitId = "";
        public boolean isGam = false;

        @Override
        public final int compareTo(Object o) {
            // The raw Comparable takes Object, so comparing against anything but a
            // WaterfallAdConfig throws ClassCastException.
            WaterfallAdConfig converted = (WaterfallAdConfig) o;
            // Priorities closer than 0.0001 compare equal, e.g. 5.00001 against 5.0 gives 0;
            // Collections.sort is stable, so such entries keep their parse order.
            double d = this.priority - converted.priority;

            if (d >= 0.0001) {
                return 1;
            } else if (d <= -0.0001) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public final String toString() {
            // Used in log lines when configs are parsed and applied.
            return "[adType=" + adType.toString() + ", priority=" + priority + ", adUnitId=" + adUnitId
                    + ", isGam=" + isGam + "]";
        }
    }

    private static final String RoundAdTraceKey = "req_round_water_fall_ad";            /** 一轮广告请求trace的key */
    private static final String mShowInfoLocalKey = "waterfall_ad_show_info";           /** 上次展示次数本地存储key，time;day;num */
    /**
     * Compared with DeviceMgr.getTotalMemory() using <=, so a device reporting exactly 2048 counts
     * as low memory.
     */
    private static final int LOW_MEMORY_DEVICE_MB = 2048;                               /** 低内存设备，先发起后一半的请求 */
    /**
     * Guarantee items are set up with this index; isAllAdsHaveRequest(true) looks for it to tell
     * whether the current round has already reached its guarantee.
     */
    private static final int mGuaranteeAdIndex = -10;                                       /** 垫底广告的索引 */
    public static final int DEFAULT_INDEX = 0;

    /**
     * increaseFailRequestDelayIndex stops at the last slot, so successive failures give 5000,
     * 10000, 15000 and then stay at 15000.
     */
    private static int[] mFailRequestDelayTimeList = { 5000, 10000, 15000 };            /** 请求失败重试的等待时间表 */
    /**
     * -1 means no failure since the last reset; getFailRequestDelayTime then answers with the
     * first slot, 5000.
     */
    private static int mFailRequestDelayIndex = -1;                                     /** 当前请求失败重试的等待时间表索引 */

    private static AdType mTargetAdType = AdType.Unknown;
    /**
     * Parent for native and inline banner views and for the double-native layout that showAd adds.
     */
    private static FrameLayout mFrameTarget;
    /**
     * Set true by every applyWaterfallConfigs call, including one with an empty list; until then
     * requestAd returns false.
     */
    private static boolean mIsWaterfallAdsConfigInit = false;
    /**
     * Advanced by one each time requestAd creates a waterfall item; once it reaches
     * mWaterfallAdsCount, requestAd asks for the guarantee ad instead.
     */
    private static int mWaterfallAdsIndex = 0;                                          /** 瀑布流当前请求的广告index（注意不是当前已加载的广告index） */
    private static int mWaterfallAdsCurLoadIndex = 0;                                   /** 瀑布流当前已加载的广告index */
    /**
     * Zero after an empty config, which keeps isWaterfallAdsExhausted false, so requestAd finds
     * neither an entry nor the guarantee.
     */
    private static int mWaterfallAdsCount = 0;
    /**
     * getIndexAfterGuaranteeSuccess starts this many entries before the end of the list.
     */
    private static int mWaterfallAdsDeltaIndex = 4;

    /**
     * Replaced as a whole by applyWaterfallConfigs, never edited in place, and sorted by ascending
     * priority.
     */
    private static List<WaterfallAdConfig> mWaterfallAdsConfigs = new ArrayList<>();              /** 按优先级排序的瀑布流广告配置 */
    private static int mFirstLoadSuccessNotRewardAdIndex = Integer.MAX_VALUE;
    private static boolean mEverLoadedNotRewardAdSuccess = false;

    /**
     * Raised by one on quick repeated shows or when isFullAdLoaded finds nothing, but never above
     * mMaxAdCacheMaxNum; only setMaxCacheNum lowers it.
     */
    private static int mAdCacheMaxNum = 2;                                              /** 插屏广告缓存数量 */
    private static int mMaxAdCacheMaxNum = 2;                                           /** 插屏广告缓存最大数量 */
    /**
     * Stamped at each request and used as the round start time when a new round begins.
     */
    private static long mLoadAdTime;
    /**
     * Zero until the first show; onAdShow compares the next show against it.
     */
    private static long mShowAdTime;

    private static String TAG = "WaterfallAd";
    private static Activity mAppActivity;


    /**
     * Read from the "threadcount" remote value, at least 1; mRequestAnInterval follows it at 4000
     * ms per level.
     */
    private static int mConcurrencyLevel = 2;                                           /** 并发请求等级 */
    /**
     * Passed to each new item; handleConcurrencyResult groups items by this value.
     */
    private static long mConcurrencyIndex = 0;                                          /** 当前并发轮索引 */
    private static long mConcurrencyRetryIndex = -1;
    private static long mLastConcurrencyTime;                                           /** 上轮并发时间 */
    /**
     * Default 8000 matches the default level of 2 times 4000.
     */
    private static int mRequestAnInterval = 8000;                                       /** 请求一次的间隔时间 */

    /**
     * The guarantee's type, priority and high id come only from the high-level config string.
     */
    private static AdType mGuaranteeAdType = AdType.FullAd;                             /** 垫底广告类型 */
    private static String mHighGuaranteeAdId = "";                                      /** 高级的垫底广告id */
    private static String mLowGuaranteeAdId = "";                                       /** 低级的垫底广告id，用于低内存设备 */
    private static float mGuaranteeAdPriority = 15;                                     /** 垫底广告的优先级 */
    /**
     * Starting either timer cancels the pending one first, so each has at most one task waiting.
     */
    private static ScheduledFuture<?> mAdsTimer = null;                                 /** 广告请求等待定时器 */
    private static ScheduledFuture<?> mRestartTimer = null;                             /** 重新发起请求的等待定时器 */

    private static boolean mIsPaused = false;                                           /** 是否进入后台 */
    private static long mLastResumeTime = 0;                                            /** 上一次恢复时间 */
    /**
     * Keeps items from every round in insertion order until cleanInvalidList filters them or
     * destroyAdItemList empties the list.
     */
    private static List<AdmobWaterfallAdBaseItem> mAdItemList = new ArrayList<>();          /** 广告item列表 */

    /** 按轮次的瀑布流请求相关 */
    private static boolean mIsAdRequestRoundBegin = false;                                   /** 是否已经开始一轮新的请求 */
    /**
     * Non-null only between the first request of a round and handleReqAdRoundTraceFail or its
     * success counterpart elsewhere.
     */
    private static Trace mReqAdRoundTrace = null;
    private static long mReqAdRoundTime = 0;                                                /** 一轮的开始时间戳 */
    private static boolean mIsGuaranteeAdRequestSuccess = false;                              /** 当前轮垫底广告是否请求成功 */
    private static boolean mIsGuaranteeAdNoFill = false;                                      /** 当前轮垫底广告是否无填充 */

    private static String mLocalAdSuccessIndexKey = "new_ad_success_index";
    /**
     * -1 means nothing stored; otherwise it drives the start index and the click window.
     */
    private static int mLocalAdSuccessIndex = -1;                                       /** 本地存储的广告成功index */
    /**
     * Recomputed as half the entry count whenever a non-empty config is applied.
     */
    private static int mLowMemoryDeviceInitAdIndex = 10;                                /** 内存较低的设备初始index */
    private static int mInitAdIndex = DEFAULT_INDEX;

    /**
     * Cleared on every show, so only the first click on a shown ad is tracked and shifts the
     * waterfall.
     */
    private static boolean mClickedAd = false;                                          /** 当前缓存的插屏广告是否点击过 */

    /**
     * Created when a round starts and set to null when it finishes, so the fill methods need a
     * round in progress.
     */
    private static AdLoadRecord mRoundAdInfo = null;                                        /** 当前的请求轮中的广告加载情况数据 */

    private static int mCurRound = 0;                                                   /** 当前请求轮次，请求计数使用 */

    /**
     * Volatile because delayResetIsShowingAd reads and clears these flags from a timer task.
     */
    private static volatile boolean mIsShowingAd = false;                               /** 是否正在显示广告，结束后1秒重置 */
    private static volatile boolean mIsRealShowingAd = false;                           /** 是否正在真正显示广告，结束后重置 */

    private static boolean mCanShowDoubleNativeAd = false;

    /**
     * Stored at init and handed to the single worker along with the config list.
     */
    private static AdmobFullAdTrackListener mFullAdTrackListener = null;
    /**
     * While true, requestAd makes no request and checks again after 5000 ms.
     */
    private static boolean mPauseRequestAd = false;

    /**
     * Defaults stand until a valid "size;time" pair arrives from the "nativeconfig" remote value.
     */
    private static int mNativeAdCloseSize = 32;
    private static int mNativeAdMaskShowTime = 500;
    /**
     * A non-empty debug string takes the place of the "nativelayout" remote value.
     */
    private static String mDebugNativeStyleConfigStr = "";
    /**
     * Filled by initNativeStyleConfig in config order.
     */
    private static List<Integer> mNativeStyleIndexList = new ArrayList<>();
    /**
     * JSON used when the remote value for the chosen group is missing, empty or "0".
     */
    private static String mLocalConfigStr = "";

    private static String mIndexGroupRemoteConfigKey = "indexgroup";                    /** 瀑布流广告排序配置远程存储key */
    private static String mSecondIndexGroupRemoteConfigKey =                            /** 瀑布流广告排序第二套配置远程存储key */
            "indexgroup_secondary";
    private static String mIndexGroupSwitchRemoteConfigKey =                            /** 瀑布流广告排序配置切换条件远程存储key */
            "indexgroup_switch";
    /**
     * Set once the second group is in use; shown code never sets it back to false.
     */
    private static boolean mIsIndexGroupSwitch = false;
    /**
     * Kept sorted by ascending day, which checkSwitchCondition's backward walk depends on.
     */
    private static List<Pair<Integer, Integer>> mIndexGroupSwitchConditions = new ArrayList<>(); /** 瀑布流广告排序配置切换达成条件<注册天数，今日累计展示次数> */
    private static String mShowInfo = "";                                               /** 上次展示次数本地存储格式为time;day;num */
    private static long mDay0Timestamp = 0;                                              /** 天数0来源的时间戳，一直不变 */
    private static int mDayNum = 0;                                                     /** 当前天数（注册时为当天0） */
    private static int mTodayShowNum = 0;                                               /** 当前天展示次数 */

    /**
     * Stored by showAd and handed to the item's show call.
     */
    private static String mRevenueValueList = "";

    private static boolean mOnlyRequestNativeAd = false;                                /** 单 worker 只请求native广告 */
    /**
     * Its lifecycle starts in init and ends in onDestroy; applyConfig receives the config string
     * each time the list changes, and isCallbackValid compares against it.
     */
    private static final AdCallbackHolder mSingleWorkerState = new AdCallbackHolder();  /** 单 worker 的配置与生命周期 */
    private static AdmobWaterfallAdBaseItem mSingleWorkerRequestItem = null;            /** 单 worker 当前请求的广告 */
    /**
     * Non-empty while a route's list is in use; increaseShowNum switches groups only while this is
     * empty.
     */
    private static String mRouteId = "";                                                /** 当前广告路由，空为legacy配置 */

    static Activity getAppActivity()
    {
        return mAppActivity;
    }

    static long getConcurrencyIndex()
    {
        return mConcurrencyIndex;
    }

    static long getReqAdRoundTime()
    {
        return mReqAdRoundTime;
    }

    static Trace getReqAdRoundTrace()
    {
        return mReqAdRoundTrace;
    }

    static AdmobFullAdTrackListener getFullAdTrackListener()
    {
        return mFullAdTrackListener;
    }

    static int getConcurrencyLevel()
    {
        return mConcurrencyLevel;
    }

    static int getCurRound()
    {
        return mCurRound;
    }

    static String getLocalAdSuccessIndexKey()
    {
        return mLocalAdSuccessIndexKey;
    }

    /**
     * Only the guarantee item of the current round counts; guarantee items left over from earlier
     * rounds are ignored.
     */
    static AdmobWaterfallAdBaseItem getGuaranteeAdItem()
    {
        return getCurRoundGuaranteeAdItem();
    }

    static int getRequestAnInterval()
    {
        return mRequestAnInterval;
    }

    static boolean isGuaranteeAdNoFill()
    {
        return mIsGuaranteeAdNoFill;
    }

    /**
     * 5000 before any failure, then 10000 and 15000 as onRequestFail raises the step.
     */
    static int getRequestRetryDelay()
    {
        return getFailRequestDelayTime();
    }

    /**
     * Returns the live list rather than a copy, though cleanInvalidList later swaps in a new list
     * and leaves earlier holders with the old one.
     */
    static List getAdItemList()
    {
        return mAdItemList;
    }

    static String getTag()
    {
        return TAG;
    }

    static int getAdCacheMaxNum()
    {
        return mAdCacheMaxNum;
    }

    static int getLocalAdSuccessIndex()
    {
        return mLocalAdSuccessIndex;
    }

    static boolean isRequestPaused()
    {
        return mPauseRequestAd;
    }

    static int getWaterfallAdsIndex()
    {
        return mWaterfallAdsIndex;
    }

    static void setConcurrencyIndex(long concurrencyIndex)
    {
        mConcurrencyIndex = concurrencyIndex;
    }

    static void setCurRound(int curRound)
    {
        mCurRound = curRound;
    }

    static void setIsAdRequestRoundBegin(boolean isAdRequestRoundBegin)
    {
        mIsAdRequestRoundBegin = isAdRequestRoundBegin;
    }

    static void setIsGuaranteeAdNoFill(boolean isGuaranteeAdNoFill)
    {
        mIsGuaranteeAdNoFill = isGuaranteeAdNoFill;
    }

    static void setIsGuaranteeAdRequestSuccess(boolean isGuaranteeAdRequestSuccess)
    {
        mIsGuaranteeAdRequestSuccess = isGuaranteeAdRequestSuccess;
    }

    static void setLastConcurrencyTime(long lastConcurrencyTime)
    {
        mLastConcurrencyTime = lastConcurrencyTime;
    }

    static void setLocalAdSuccessIndex(int localAdSuccessIndex)
    {
        mLocalAdSuccessIndex = localAdSuccessIndex;
    }

    static void setReqAdRoundTrace(Trace reqAdRoundTrace)
    {
        mReqAdRoundTrace = reqAdRoundTrace;
    }

    static void setWaterfallAdsCurLoadIndex(int waterfallAdsCurLoadIndex)
    {
        mWaterfallAdsCurLoadIndex = waterfallAdsCurLoadIndex;
    }

    static void setWaterfallAdsIndex(int waterfallAdsIndex)
    {
        mWaterfallAdsIndex = waterfallAdsIndex;
    }

    static void cleanInvalidAdItems()
    {
        cleanInvalidList();
    }

    public static int getMaxCacheNum()
    {
        return mMaxAdCacheMaxNum;
    }

    /**
     * Returns the first native item in list order that is loaded and not shown, not the one with
     * the best priority; the cast assumes the "nativeAd" type string marks this class.
     */
    public static AdmobWaterfallNativeAdItem getNativeAdItem()
    {
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if ( item.getAdTypeStr().equals("nativeAd") && item.isAdLoaded()
                    && !item.hasShowed() )
            {
                return (AdmobWaterfallNativeAdItem) item;
            }
        }
        return null;
    }

    static AdLoadRecord getRoundAdInfo()
    {
        return mRoundAdInfo;
    }

    static void fillAdLoadFinish(int index, boolean isSuccess)
    {
        fillAdInfoWithAdLoadFinish(index, isSuccess);
    }

    static void fillRoundAdFinish()
    {
        fillAdInfoWithRoundAdFinish();
    }

    static String getRevenueValueList()
    {
        return mRevenueValueList;
    }

    /**
     * Walks the conditions from the largest day down; the first one whose day is not after mDayNum
     * alone decides the result.
     */
    private static boolean checkSwitchCondition()
    {
        if (mIndexGroupSwitchConditions.isEmpty())
        {
            // Without conditions the second group is never used.
            return false;
        }

        ToolsLogUtils.d(TAG, "checkSwitchCondition dayNum=" + mDayNum + ", showNum=" + mTodayShowNum);
        int size = mIndexGroupSwitchConditions.size();
        for (int i = size - 1; i >= 0; i--)
        {
            Pair<Integer, Integer> item = mIndexGroupSwitchConditions.get(i);
            int day = item.first;
            int showNum = item.second;
            ToolsLogUtils.d(TAG, "checkSwitchCondition item" + i + ": dayNum="
                    + day + ", showNum=" + showNum);
            // Example: conditions (0,5),(3,2), day 4 with 2 shows: (3,2) applies first and 2 >= 2
            // gives true; on day 1 with 4 shows, (3,2) is skipped and (0,5) gives false.
            if (mDayNum < day)
            {
                continue;
            }
            if (mTodayShowNum >= showNum)
            {
                ToolsLogUtils.i(TAG, "checkSwitchCondition fulfill condition");
                return true;
            }
            else
            {
                return false;
            }
        }

        // Reached only when every condition's day is later than today's day number.
        return false;
    }

    /**
     * A null or empty argument keeps the current key; keys must be set before init to affect the
     * first config load.
     */
    public static void setIndexGroupConfigKeys(String indexGroupRemoteConfigKey,
                                              String secondIndexGroupRemoteConfigKey,
                                              String indexGroupSwitchRemoteConfigKey)
    {
        if (indexGroupRemoteConfigKey != null && !indexGroupRemoteConfigKey.isEmpty())
        {
            mIndexGroupRemoteConfigKey = indexGroupRemoteConfigKey;
        }
        if (secondIndexGroupRemoteConfigKey != null && !secondIndexGroupRemoteConfigKey.isEmpty())
        {
            mSecondIndexGroupRemoteConfigKey = secondIndexGroupRemoteConfigKey;
        }
        if (indexGroupSwitchRemoteConfigKey != null && !indexGroupSwitchRemoteConfigKey.isEmpty())
        {
            mIndexGroupSwitchRemoteConfigKey = indexGroupSwitchRemoteConfigKey;
        }
    }

    /**
     * Keeps items still waiting for a response and items loaded but not shown to the end; all
     * others, such as failed or finished ones, are destroyed.
     */
    private static void cleanInvalidList()
    {
        ToolsLogUtils.d(TAG, "cleanInvalidList");
        List<AdmobWaterfallAdBaseItem> tempList = new ArrayList<>();
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (!item.hasResponse() || (item.isAdLoaded() && !item.hasShowCompleted()))
            {
                tempList.add(item);
            }
            else
            {
                item.destroy();
            }
        }
        // Building a new list avoids removing items while iterating over the old one.
        mAdItemList = tempList;
    }

    /**
     * The real-showing flag clears at once, while the showing flag clears 1000 ms later unless
     * another show began meanwhile.
     */
    private static void delayResetIsShowingAd()
    {
        mIsRealShowingAd = false;
        GameTimerMgr.addOneTimeTask(() ->
        {
            // A show that began within the second keeps its flag.
            if (!mIsRealShowingAd)
            {
                mIsShowingAd = false;
            }
        }, 1000, TAG);
    }

    /**
     * Appends an end time and a success flag to the round record of the given index, so a finished
     * record has six elements.
     */
    private static void fillAdInfoWithAdLoadFinish(int index, boolean isSuccess)
    {
        ToolsLogUtils.d(TAG, "fillAdInfoWithAdLoadFinish index=" + index + ", isSuccess=" + isSuccess);

        // Outside a round there is no record to complete, so the result is only logged.
        if (mRoundAdInfo == null)
        {
            ToolsLogUtils.d(TAG, "fillAdInfoWithAdLoadFinish mRoundAdInfo is null");
            return;
        }

        List<Object> adInfo = new ArrayList<>();
        for (int i = 0; i < mRoundAdInfo.adInfoList.size(); i++)
        {
            // Element 0 is the boxed index written by fillAdInfoWithAdLoadStart; the loop does not
            // break, so the last matching record wins.
            int adIndex = (Integer)mRoundAdInfo.adInfoList.get(i).get(0);
            if (adIndex == index)
            {
                adInfo = mRoundAdInfo.adInfoList.get(i);
            }
        }

        if (adInfo.size() != 0)
        {
            adInfo.add(new Date().getTime());
            adInfo.add(isSuccess);
        }
        else
        {
            ToolsLogUtils.e(TAG, "fillAdInfoWithAdLoadFinish error mRoundAdInfo=" + mRoundAdInfo +
                    " index=" + index);
            Exception ex = new Exception("fillAdInfoWithAdLoadFinish fail");
            ErrorLogger.log(ex, new StringBuilder("ex="), TAG);
            // An index with no start record is reported through ErrorLogger and then thrown
            // unchecked.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Opens a record of four elements for a waterfall entry; requestAd calls it only while
     * mRoundAdInfo is non-null.
     */
    private static void fillAdInfoWithAdLoadStart(int index)
    {
        ToolsLogUtils.d(TAG, "fillAdInfoWithAdLoadStart index=" + index);

        // An index at or past the list end, such as one for the guarantee, gets no record.
        if (mWaterfallAdsConfigs.size() <= index)
        {
            return;
        }
        AdType type = mWaterfallAdsConfigs.get(index).adType;
        float priority = mWaterfallAdsConfigs.get(index).priority;
        long time = TimeUtil.currentTimeMillis();

        // index, priority, adType, startTime, endTime, isSuccess
        List<Object> adInfo = new ArrayList<>();
        adInfo.add(index);
        adInfo.add(priority);
        adInfo.add(type.toString());
        adInfo.add(time);
        mRoundAdInfo.adInfoList.add(adInfo);
    }

    /**
     * initRoundAdInfo already makes a fresh record, so the resets after it leave that record as it
     * is.
     */
    private static void fillAdInfoWithAdRoundStart()
    {
        ToolsLogUtils.d(TAG, "fillAdInfoWithAdRoundStart");
        initRoundAdInfo();
        long time = TimeUtil.currentTimeMillis();
        mRoundAdInfo.startTime = time;
        mRoundAdInfo.endTime = 0;
        mRoundAdInfo.adInfoList.clear();
    }

    /**
     * Needs a round record; it logs every entry's timing and then drops the record, ending the
     * round's bookkeeping.
     */
    private static void fillAdInfoWithRoundAdFinish()
    {
        ToolsLogUtils.d(TAG, "fillAdInfoWithRoundAdFinish");
        long endTime = new Date().getTime();
        mRoundAdInfo.endTime = endTime;

        ToolsLogUtils.d(TAG, "------------RoundAdInfo------------");
        ToolsLogUtils.d(TAG, "-----[" + mRoundAdInfo.startTime + "-" + mRoundAdInfo.endTime
                + "], costTime=" + (mRoundAdInfo.endTime - mRoundAdInfo.startTime) / 1000.0f);
        for (int i = 0; i < mRoundAdInfo.adInfoList.size(); i++)
        {
            List<Object> adInfo = mRoundAdInfo.adInfoList.get(i);
            // Six elements means the load finished; four means it was still pending when the round
            // ended.
            if (adInfo.size() > 4) {
                ToolsLogUtils.d(TAG, "-----" + i + ". index=" + adInfo.get(0)
                        + ", priority=" + adInfo.get(1)
                        + ", type=" + adInfo.get(2)
                        + ", [" + adInfo.get(3) + "-" + adInfo.get(4) + "]"
                        + ", costTime=" + ((long) adInfo.get(4) - (long) adInfo.get(3)) / 1000.0f
                        + ", isSuccess=" + adInfo.get(5));
            }
            else
                {
                ToolsLogUtils.d(TAG, "-----" + i + ". index=" + adInfo.get(0)
                        + ", priority=" + adInfo.get(1)
                        + ", type=" + adInfo.get(2)
                        + ", [" + adInfo.get(3) + "-?]"
                        + ", not Finish");
            }
        }
        ToolsLogUtils.d(TAG, "-----------------------------------");
        mRoundAdInfo = null;
    }

    static void handleConcurrencyItem(AdmobWaterfallAdBaseItem adItem)
    {
        handleConcurrencyResult(adItem);
    }

    /**
     * Each item gets its own new handler, so no handler state is shared between items.
     */
    private static AdmobWaterfallAdListener getAdListener()
    {
        return new AdmobWaterfallAdEventHandler();
    }

    private static AdmobWaterfallAdBaseItem getCurRoundGuaranteeAdItem()
    {
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.isGuaranteeAd() && item.getCurRound() == mCurRound) {
                return item;
            }
        }
        return null;
    }

    /**
     * Any index outside the table, including -1, falls back to the first delay.
     */
    private static int getFailRequestDelayTime()
    {
        if (mFailRequestDelayIndex >= 0 && mFailRequestDelayIndex < mFailRequestDelayTimeList.length)
        {
            return mFailRequestDelayTimeList[mFailRequestDelayIndex];
        }
        else
        {
            return mFailRequestDelayTimeList[0];
        }
    }

    /**
     * Clamps the stored success index minus 3 to the range 0..count/2. Example: 12 entries and a
     * stored index of 10 give min(6, 7) = 6; a stored -1 gives 0.
     */
    private static int getIndex()
    {
        int reInitAdIndex = Math.max(0, Math.min(mWaterfallAdsCount / 2, mLocalAdSuccessIndex - 3));
        ToolsLogUtils.i(TAG, "getIndex index=" + reInitAdIndex);
        return reInitAdIndex;
    }

    private static int getNoResponseAdItemCount(AdmobWaterfallAdBaseItem adItem)
    {
        int count = 0;
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.getConcurrencyIndex() == adItem.getConcurrencyIndex() && !item.hasResponse())
            {
                count++;
            }
        }
        return count;
    }

    private static int getStep()
    {
        return 1;
    }

    /**
     * Looks only at items sharing adItem's concurrency index and chooses the next step from
     * whether that batch holds the guarantee and whether all of it has answered.
     */
    private static void handleConcurrencyResult(AdmobWaterfallAdBaseItem adItem)
    {
        ToolsLogUtils.i(TAG, "handleConcurrencyResult adItem=" + adItem);
        boolean isNetworkConnected = FunctionMgr.isNetworkConnected();
        boolean hasGuaranteeAd = false;
        boolean hasNoResponseAd = false;
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.getConcurrencyIndex() != adItem.getConcurrencyIndex())
            {
                continue;
            }
            if (!item.hasResponse())
            {
                hasNoResponseAd = true;
            }
            if (item.isGuaranteeAd())
            {
                hasGuaranteeAd = true;
            }
        }

        // A batch without the guarantee means the waterfall still has entries: online, the next
        // one is requested at once; offline, NoNetworkResultRunnable runs on the UI thread after
        // AdmobAdMgr's no-network delay.
        if (!hasGuaranteeAd)
        {
            if (!isNetworkConnected)
            {
                GameTimerMgr.addOneTimeTask(() ->
                {
                    if (getAppActivity() == null)
                    {
                        return;
                    }
                    // The activity is checked again inside the task because it may have gone since
                    // the task was scheduled.
                    getAppActivity().runOnUiThread(new NoNetworkResultRunnable(adItem));

                }, AdmobAdMgr.getNoNetworkDelayTime(), TAG);
            }
            else
            {
                requestAd();
            }
        }
        else
        {
            // Once the guarantee batch has fully answered, a fresh round is started later: after
            // 10000 ms online or 30000 ms offline. While any of it is still pending, nothing
            // happens here.
            if (!hasNoResponseAd)
            {
                int delay = 10000;
                if (!FunctionMgr.isNetworkConnected())
                {
                    delay = 30000;
                }
                startRestartTimer(delay, false);
            }
        }
    }

    /**
     * Acts only while a round trace is running: it marks the trace failed, stops it and clears the
     * round flag so the next requestAd opens a new round.
     */
    private static void handleReqAdRoundTraceFail(String funcName)
    {
        if (mReqAdRoundTrace != null)
        {
            mReqAdRoundTrace.putAttribute("state", "fail");
            mReqAdRoundTrace.stop();
            mReqAdRoundTrace = null;
            mIsAdRequestRoundBegin = false;
            long time = TimeUtil.currentTimeMillis();
            long costTime = time - mReqAdRoundTime;
            ToolsLogUtils.i(TAG, funcName + " onAdLoadError round fail costTime=" + costTime / 1000.0f);
        }
    }

    static void failReqAdRoundTrace(String funcName)
    {
        handleReqAdRoundTraceFail(funcName);
    }

    static boolean checkAllAdsLoadInvalid()
    {
        return isAllAdsLoadInvalid();
    }

    static int getWaterfallIndex()
    {
        return getIndex();
    }

    /**
     * The step is always 1, so each created item moves the waterfall to the next entry.
     */
    private static void increaseIndex()
    {
        int step = getStep();
        int oldIndex = mWaterfallAdsIndex;
        mWaterfallAdsIndex += step;
        IntLogUtil.log(new StringBuilder("increaseIndex step=").append(step).append(", mWaterfallAdsIndex=")
                .append(oldIndex).append("->"), mWaterfallAdsIndex, TAG);
    }


    /**
     * Persists the count after every show, then switches to the second group at most once and only
     * under legacy config.
     */
    private static void increaseShowNum()
    {
        mTodayShowNum++;
        ToolsLogUtils.d(TAG, "increaseShowNum mTodayShowNum=" + mTodayShowNum);
        saveShowInfo();

        if (mRouteId.isEmpty() && !mIsIndexGroupSwitch && checkSwitchCondition())
        {
            ToolsLogUtils.e(TAG, "increaseShowNum switch");
            mIsIndexGroupSwitch = true;
            // Loading resets mWaterfallAdsIndex to the new list's start index, so the running
            // round continues in the new list.
            loadWaterfallConfig(mSecondIndexGroupRemoteConfigKey);
            if (mWaterfallAdsConfigs.isEmpty())
            {
                ToolsLogUtils.e(TAG, "increaseShowNum switch bu newConfig is empty");
                // An empty second group falls back to the first group rather than leaving the
                // waterfall empty.
                loadWaterfallConfig(mIndexGroupRemoteConfigKey);
            }
            // Runs after either load so the single worker gets the list that ended up in use.
            updateSingleWorkerConfigs();
        }
    }

    /**
     * Type and priority come from the high entry only. The low entry contributes just its id. An
     * entry that does not parse, such as the empty default, leaves the values it would set as they
     * were.
     */
    private static void initGuaranteeAdsConfig(String configStrHighLevel, String configStrLowLevel)
    {
        WaterfallAdConfig configItem1 = parseConfigItem(configStrHighLevel);
        ToolsLogUtils.i(TAG, "initGuaranteeAdsConfig configItem1=" + configItem1);
        WaterfallAdConfig configItem2 = parseConfigItem(configStrLowLevel);
        ToolsLogUtils.i(TAG, "initGuaranteeAdsConfig configItem2=" + configItem2);
        if (configItem1 != null)
        {
            // Without a valid high entry the guarantee stays a FullAd with priority 15.
            mGuaranteeAdType = configItem1.adType;
            mGuaranteeAdPriority = configItem1.priority;
            mHighGuaranteeAdId = configItem1.adUnitId;
        }
        if (configItem2 != null)
        {
            mLowGuaranteeAdId = configItem2.adUnitId;
        }
        ToolsLogUtils.i(TAG, "initGuaranteeAdsConfig mGuaranteeAdType=" + mGuaranteeAdType
                + ", mGuaranteeAdPriority=" + mGuaranteeAdPriority
                + ", mHighGuaranteeAdId" + mHighGuaranteeAdId
                + ", mLowGuaranteeAdId" + mLowGuaranteeAdId);
    }

    /**
     * Expects "closeSize;maskTime", e.g. "40;800"; any other number of parts, "0" or an empty
     * value keeps the defaults.
     */
    private static void initNativeAdConfig()
    {
        String rcStr = "";
        if (!AdmobAdMgr.useRemoteConfig())
        {
            rcStr = "";
        }
        else
        {
            rcStr = RemoteConfigMgr.getString("nativeconfig");
        }

        StringLogUtil.log("initNativeAdConfig rcStr=", rcStr, TAG);
        if (rcStr != null && !rcStr.equals("") && !rcStr.equals("0"))
        {
            String[] list = rcStr.split(";");
            if (list.length == 2)
            {
                try
                {
                    // If the first value parses and the second fails, the new close size stays
                    // with the old mask time.
                    mNativeAdCloseSize = Integer.valueOf(list[0]);
                    mNativeAdMaskShowTime = Integer.valueOf(list[1]);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    ErrorLogger.log(ex, new StringBuilder("initNativeAdConfig get value ex="), TAG);
                }
            }
        }
    }

    /**
     * Parses ';'-separated integers, e.g. "1;3;2" gives 1, 3, 2 in that order.
     */
    private static void initNativeStyleConfig()
    {
        String rcStr = "";
        if (!AdmobAdMgr.useRemoteConfig())
        {
            rcStr = "";
        }
        else
        {
            rcStr = RemoteConfigMgr.getString("nativelayout");
        }

        StringLogUtil.log("initNativeStyleConfig rcStr=", rcStr, TAG);
        if (rcStr == null) {
            rcStr = "";
        }
        String configStr = mDebugNativeStyleConfigStr.equals("") ? rcStr : mDebugNativeStyleConfigStr;
        // Splitting an empty string yields one empty element, which is skipped, so an empty config
        // adds nothing.
        String[] list = configStr.split(";");
        if (list.length > 0)
        {
            try
            {
                for (String styleIndexStr : list)
                {
                    if (styleIndexStr.length() == 0)
                    {
                        continue;
                    }
                    // A non-numeric element ends parsing; elements before it stay in the list.
                    int styleIndex = Integer.valueOf(styleIndexStr);
                    mNativeStyleIndexList.add(styleIndex);
                    ToolsLogUtils.i(TAG, "initNativeStyleConfig styleIndex=" + styleIndex);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorLogger.log(ex, new StringBuilder("initNativeStyleConfig get value ex="), TAG);
            }
        }
    }

    private static void initRoundAdInfo()
    {
        mRoundAdInfo = new AdLoadRecord();
        mRoundAdInfo.startTime = 0;
        mRoundAdInfo.endTime = 0;
        mRoundAdInfo.adInfoList = new ArrayList<>();
    }

    /**
     * Restores "day0;dayNum;todayShows". A missing or malformed value starts day 0 today with no
     * shows, and a new calendar day resets the show count.
     */
    private static void initShowInfo()
    {
        String infoStr = FunctionMgr.getStringForKey(mShowInfoLocalKey, "");
        ToolsLogUtils.i(TAG, "initShowInfo showInfoStr=" + infoStr);
        String[] infoList = infoStr.split(";");
        if (infoList.length != 3)
        {
            mDay0Timestamp = FunctionMgr.getTodayStartTimestamp();
            mDayNum = 0;
            mTodayShowNum = 0;
            saveShowInfo();
        }
        else
        {
            // A part that is not a number throws NumberFormatException out of init.
            mDay0Timestamp = Long.parseLong(infoList[0]);
            mDayNum = Integer.parseInt(infoList[1]);
            mTodayShowNum = Integer.parseInt(infoList[2]);
            // Whole days since day 0, e.g. a today start of day0 + 2 * 86400000 gives 2; a
            // different day from the stored one resets the count to 0.
            int realDayNum = (int) ((FunctionMgr.getTodayStartTimestamp() - mDay0Timestamp) / 86400000);
            if (realDayNum != mDayNum)
            {
                mDayNum = realDayNum;
                mTodayShowNum = 0;
            }
            saveShowInfo();
        }
    }

    /**
     * Parses "day-showNum" pairs joined by ';', e.g. "0-5;3-2" gives (0,5) and (3,2); the list is
     * always replaced, even by an empty one.
     */
    private static void initSwitchConditions()
    {
        List<Pair<Integer, Integer>> conditions = new ArrayList<>();
        String rcStr = "";
        if (AdmobAdMgr.useRemoteConfig())
        {
            rcStr = RemoteConfigMgr.getString(mIndexGroupSwitchRemoteConfigKey);
            StringLogUtil.log("initSwitchConditions key=", rcStr, TAG);
        }

        ToolsLogUtils.i(TAG, "initSwitchConditions RemoteConfig rcStr=" + rcStr);

        if (rcStr.isEmpty())
        {
            ToolsLogUtils.i(TAG, "initSwitchConditions rcStr empty return");
            mIndexGroupSwitchConditions = conditions;
            return;
        }

        String[] list = rcStr.split(";");
        for (String itemStr : list)
        {
            try
            {
                // An item with fewer than two parts is skipped without a log; a non-numeric part
                // is logged and skipped.
                String[] termList = itemStr.split("-");
                if (termList.length >= 2)
                {
                    int day = Integer.parseInt(termList[0]);
                    int showNum = Integer.parseInt(termList[1]);
                    conditions.add(new Pair<>(day, showNum));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorLogger.log(ex, new StringBuilder("initSwitchConditions itemStr=").append(itemStr)
                        .append(" get value ex="), TAG);
            }
        }

        // Sorting by day lets checkSwitchCondition treat the last element as the highest
        // threshold; equal days keep input order because the sort is stable.
        Collections.sort(conditions, (o1, o2) -> o1.first.compareTo(o2.first));

        mIndexGroupSwitchConditions = conditions;
    }

    private static boolean isAllAdsHaveRequest()
    {
        return isAllAdsHaveRequest(false);
    }

    /**
     * True once any current-round item carries the last entry's index, or the guarantee index when
     * containGuaranteeAd is set. Example: with 5 entries it looks for index 4.
     */
    private static boolean isAllAdsHaveRequest(boolean containGuaranteeAd)
    {
        int indexLimit = containGuaranteeAd ? mGuaranteeAdIndex : mWaterfallAdsCount - 1;
        String index = "isAllAdsHaveRequest round=" + mCurRound + " containGuarantee=" + containGuaranteeAd + ", index=[";
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            index += item.toString();
            if (item.getIndex() == indexLimit && item.getCurRound() == mCurRound)
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isAllAdsHaveResponse()
    {
        return isAllAdsHaveResponse(false);
    }

    /**
     * After the request check, every item in the list from any round, except skipped guarantee
     * items, must have answered.
     */
    private static boolean isAllAdsHaveResponse(boolean containGuaranteeAd)
    {
        if (!isAllAdsHaveRequest(containGuaranteeAd))
        {
            return false;
        }
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (!containGuaranteeAd && item.isGuaranteeAd())
            {
                continue;
            }
            if (item.hasResponse() == false)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isAllAdsLoadInvalid()
    {
        return isAllAdsLoadInvalid(false);
    }

    /**
     * True when everything has answered and no item is loaded and still short of a completed show.
     */
    private static boolean isAllAdsLoadInvalid(boolean containGuaranteeAd)
    {
        if (!isAllAdsHaveResponse(containGuaranteeAd))
        {
            return false;
        }
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (!containGuaranteeAd && item.isGuaranteeAd())
            {
                continue;
            }
            // 存在已加载且未展示完成的广告
            if (item.isAdLoaded() && !item.hasShowCompleted())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty config gives false even at index 0, so the guarantee is never requested without
     * waterfall entries. Example: 5 entries and index 5 give true.
     */
    public static boolean isWaterfallAdsExhausted()
    {
        int waterfallAdsIndex = mWaterfallAdsIndex;
        int waterfallAdsCount = mWaterfallAdsCount;
        return waterfallAdsCount > 0
                && waterfallAdsIndex >= waterfallAdsCount;
    }

    /**
     * -1 while paused, so callers can tell the app is in the background.
     */
    public static long getResumeTime()
    {
        if (mIsPaused)
        {
            return -1;
        }
        else
        {
            return mLastResumeTime;
        }
    }

    public static boolean isNativeAdLoaded()
    {
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.getAdTypeStr().equals("nativeAd") && item.isAdLoaded()
                    && !item.hasShowed())
            {
                return true;
            }
        }
        return false;
    }

    public static int getNativeAdCloseSize()
    {
        return mNativeAdCloseSize;
    }

    public static int getNativeAdMaskShowTime()
    {
        return mNativeAdMaskShowTime;
    }

    public static List getNativeStyleIndexList()
    {
        return mNativeStyleIndexList;
    }

    static void resetRequestFailDelay()
    {
        resetFailRequestDelayIndex();
    }

    public static boolean isPauseRequest()
    {
        return mPauseRequestAd;
    }

    public static boolean isRealShowingAd()
    {
        return mIsRealShowingAd;
    }

    public static boolean isShowingAd()
    {
        return mIsShowingAd;
    }


    private static void resetFailRequestDelayIndex()
    {
        mFailRequestDelayIndex = -1;
    }

    /**
     * Destroys every item and then empties the same list object.
     */
    private static void destroyAdItemList()
    {
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            item.destroy();
        }
        mAdItemList.clear();
    }

    /**
     * Items go first, then both timers are cancelled, then the single worker's data and lifecycle
     * are cleared.
     */
    public static void onDestroy()
    {
        destroyAdItemList();
        ToolsLogUtils.d(TAG, "endAdsTimer");
        GameTimerMgr.cancelTimer(mAdsTimer);
        GameTimerMgr.cancelTimer(mRestartTimer);
        SingleWaterfallAd.clearData();
        mSingleWorkerState.endLifecycle();
        // An ad still on screen went with its items, as rewarded and app-open ads clear theirs.
        mIsShowingAd = false;
        mIsRealShowingAd = false;
    }

    /**
     * Caps the step at the last table slot, index 2.
     */
    private static void increaseFailRequestDelayIndex()
    {
        mFailRequestDelayIndex = Math.min(mFailRequestDelayTimeList.length - 1, mFailRequestDelayIndex + 1);
    }

    static void onRequestFail()
    {
        increaseFailRequestDelayIndex();
    }

    /**
     * Only items shown but not yet completed are paused; loaded or pending ones are left alone.
     */
    public static void onPause()
    {
        mIsPaused = true;
        for (AdmobWaterfallAdBaseItem adItem : mAdItemList)
        {
            if (adItem.hasShowed() && !adItem.hasShowCompleted())
            {
                adItem.onPause();
            }
        }
    }

    public static void onResume()
    {
        mIsPaused = false;
        for (AdmobWaterfallAdBaseItem adItem : mAdItemList)
        {
            if (adItem.hasShowed() && !adItem.hasShowCompleted())
            {
                adItem.onResume();
            }
        }
        mLastResumeTime = TimeUtil.currentTimeMillis();
    }

    public static void pauseRequest()
    {
        ToolsLogUtils.i(TAG, "pauseRequestAd");
        mPauseRequestAd = true;
    }

    /**
     * Reports true while not paused or when there is no activity; otherwise it needs this
     * package's process at IMPORTANCE_FOREGROUND, and a null process list gives false.
     */
    public static boolean isAppInForeground() {
        if (mIsPaused == false)
        {
            return true;
        }

        Activity appActivity = getAppActivity();
        if (appActivity == null)
        {
            return true;
        }

        ActivityManager activityManager = (ActivityManager) appActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = appActivity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates at most one item per call for the current entry or the guarantee, except that reward
     * entries are skipped by recursion. It returns false when nothing can be requested.
     */
    public static boolean requestAd() {
        ToolsLogUtils.i(TAG, "requestAd");
        if (mAppActivity == null)
        {
            return false;
        }

        if (mIsWaterfallAdsConfigInit == false) {
            return false;
        }

        ToolsLogUtils.i(TAG, "requestAd getCanShowAdCount=" + getCanShowAdCount());
        // Only loaded, unshown items count; pending requests do not, so requests continue while
        // fewer ads are ready than the target.
        if (getCanShowAdCount() < mAdCacheMaxNum) {
            // Once the guarantee has been requested this round, the waterfall waits for
            // handleConcurrencyResult or a timer to start over.
            boolean isAllAdsHaveRequest = isAllAdsHaveRequest(true);
            ToolsLogUtils.i(TAG, "requestAd isAllAdsHaveRequest=" + isAllAdsHaveRequest);
            if (isAllAdsHaveRequest)
            {
                return false;
            }

            if (mPauseRequestAd)
            {
                // The pause is rechecked by the ads timer rather than dropping the request.
                startAdsTimer(5000);
                return false;
            }

            mLoadAdTime = TimeUtil.currentTimeMillis();
            int curIndex = mWaterfallAdsIndex;
            AdType adType;
            // The index picks a waterfall entry while in range; past the end the guarantee type is
            // used, and an empty config falls to Unknown.
            if (mIsWaterfallAdsConfigInit && curIndex < mWaterfallAdsCount && curIndex >= 0)
            {
                adType = mWaterfallAdsConfigs.get(curIndex).adType;
            }
            else if (isWaterfallAdsExhausted())
            {
                adType = mGuaranteeAdType;
            }
            else
            {
                adType = AdType.Unknown;
                ToolsLogUtils.i(TAG, "getCurAdType type=" + adType);
                ToolsLogUtils.i(TAG, "cur type is Unknown, water fall ad will stop");
            }

            ToolsLogUtils.i(TAG, "requestAd waType=" + adType.toString());

            // A round, with its trace and record, opens only on a waterfall entry, never on the
            // guarantee.
            if (!mIsAdRequestRoundBegin && !isWaterfallAdsExhausted())
            {
                mIsAdRequestRoundBegin = true;
                Trace reqAdRoundTrace = FirebasePerformance.getInstance().newTrace(RoundAdTraceKey);
                mReqAdRoundTrace = reqAdRoundTrace;
                reqAdRoundTrace.start();
                mReqAdRoundTime = mLoadAdTime;
                ToolsLogUtils.i(TAG, "requestAd round begin");
                fillAdInfoWithAdRoundStart();
            }

            if (!isWaterfallAdsExhausted() && mRoundAdInfo != null)
            {
                fillAdInfoWithAdLoadStart(mWaterfallAdsIndex);
            }

            if (adType == AdType.FullAd)
            {
                WaterfallFullAdItem adItem = new WaterfallFullAdItem();
                // The same test as the type choice above, so this item is the guarantee exactly
                // when the index has passed the end.
                boolean isGuaranteeAd = isWaterfallAdsExhausted();
                int index;
                float priority;
                String adId;
                if (isGuaranteeAd)
                {
                    index = mGuaranteeAdIndex;
                    priority = mGuaranteeAdPriority;
                    // Low-memory devices use the low guarantee id when one was configured, else
                    // the high one.
                    if (DeviceMgr.getTotalMemory() <= LOW_MEMORY_DEVICE_MB
                            && !mLowGuaranteeAdId.isEmpty())
                    {
                        adId = mLowGuaranteeAdId;
                    }
                    else
                    {
                        adId = mHighGuaranteeAdId;
                    }
                }
                else
                {
                    index = mWaterfallAdsIndex;
                    priority = mWaterfallAdsConfigs.get(index).priority;
                    adId = mWaterfallAdsConfigs.get(index).adUnitId;
                }
                AdmobWaterfallAdListener adListener = getAdListener();
                adItem.setup(mAppActivity, isGuaranteeAd, index, priority, adId, adListener,
                        mConcurrencyIndex, mCurRound, !isGuaranteeAd && mWaterfallAdsConfigs.get(index).isGam);
                // The item joins the list before its request starts, so callbacks during requestAd
                // find it there.
                mAdItemList.add(adItem);
                adItem.requestAd();

                increaseIndex();
            }
            else if (adType == AdType.NativeAd)
            {
                AdmobWaterfallNativeAdItem adItem = new AdmobWaterfallNativeAdItem();
                boolean isGuaranteeAd = isWaterfallAdsExhausted();
                int index;
                float priority;
                String adId;
                if (isGuaranteeAd)
                {
                    index = mGuaranteeAdIndex;
                    priority = mGuaranteeAdPriority;
                    if (DeviceMgr.getTotalMemory() <= LOW_MEMORY_DEVICE_MB
                            && !mLowGuaranteeAdId.isEmpty())
                    {
                        adId = mLowGuaranteeAdId;
                    }
                    else
                    {
                        adId = mHighGuaranteeAdId;
                    }
                }
                else
                {
                    index = mWaterfallAdsIndex;
                    priority = mWaterfallAdsConfigs.get(index).priority;
                    adId = mWaterfallAdsConfigs.get(index).adUnitId;
                }
                AdmobWaterfallAdListener adListener = getAdListener();
                // Native items take no Ad Manager flag in setup.
                adItem.setup(mAppActivity, isGuaranteeAd, index, priority, adId, mFrameTarget,
                        adListener, mConcurrencyIndex, mCurRound);
                mAdItemList.add(adItem);
                adItem.requestAd();

                increaseIndex();
            }
            else if (adType == AdType.InlineBannerAd)
            {
                InlineBannerAd adItem = new InlineBannerAd();
                boolean isGuaranteeAd = isWaterfallAdsExhausted();
                int index;
                float priority;
                String adId;
                if (isGuaranteeAd)
                {
                    index = mGuaranteeAdIndex;
                    priority = mGuaranteeAdPriority;
                    if (DeviceMgr.getTotalMemory() <= LOW_MEMORY_DEVICE_MB
                            && !mLowGuaranteeAdId.isEmpty())
                    {
                        adId = mLowGuaranteeAdId;
                    }
                    else
                    {
                        adId = mHighGuaranteeAdId;
                    }
                }
                else
                {
                    index = mWaterfallAdsIndex;
                    priority = mWaterfallAdsConfigs.get(index).priority;
                    adId = mWaterfallAdsConfigs.get(index).adUnitId;
                }
                AdmobWaterfallAdListener adListener = getAdListener();
                adItem.setup(mAppActivity, isGuaranteeAd, index, priority, adId, mFrameTarget,
                        adListener, mConcurrencyIndex, mCurRound, !isGuaranteeAd && mWaterfallAdsConfigs.get(index).isGam);
                mAdItemList.add(adItem);
                adItem.requestAd();

                // Unknown, or a reward-type guarantee, creates no item and leaves the index where
                // it was.
                mWaterfallAdsIndex++;
            }
            else if (adType == AdType.RewardAd && !isWaterfallAdsExhausted())
            {
                // A reward entry has no interstitial item: it is skipped and the next entry asked.
                increaseIndex();
                // Recursion depth equals the run of consecutive reward entries; reward-type
                // guarantees stop the recursion because exhaustion is checked.
                return requestAd();
            }
            // True also for the Unknown case, where no item was created.
            return true;
        }
        else
        {
            ToolsLogUtils.i(TAG, "requestAd cache max, cache num=" + getCanShowAdCount());
            // A full cache ends the round as a failure.
            handleReqAdRoundTraceFail( "from requestAd, cache max");
            return false;
        }
    }

    /**
     * Reports native and inline banner shows to AdmobAdMgr, adapts the cache target, counts the
     * show and restarts requesting at once.
     */
    public static void onAdShow(AdmobWaterfallAdBaseItem adItem)
    {
        int index = adItem.getIndex();
        String containerAdTypeStr = adItem.getAdTypeStr();
        ToolsLogUtils.i(TAG, "container " + containerAdTypeStr + " onAdShow index=" + index);
        ToolsLogUtils.i(TAG, "container " + containerAdTypeStr + " onAdShow isAllAdsHaveResponse=" + isAllAdsHaveResponse());

        if ((containerAdTypeStr.equals("nativeAd")
                || containerAdTypeStr.equals("inlineBannerAd")) && mAppActivity != null)
        {
            AdmobAdMgr.onNativeAdShowCallback();
        }

        long curTime = TimeUtil.currentTimeMillis();
        ToolsLogUtils.i(TAG, "onAdShowCommon curTime=" + curTime);
        long showInterval = mShowAdTime > 0 ? curTime - mShowAdTime : 0;
        // Two shows within 600000 ms raise the target by one up to the maximum, e.g. from 1 to 2
        // with a maximum of 2.
        if (mShowAdTime > 0 && showInterval < 600000)
        {
            mAdCacheMaxNum = Math.min(mAdCacheMaxNum + 1, mMaxAdCacheMaxNum);
            IntLogUtil.log(new StringBuilder("onAdShowCommon showAdTime<60s, mAdCacheMaxNum+1="), mAdCacheMaxNum, TAG);
        }

        mShowAdTime = curTime;

        increaseShowNum();

        /** 立即重试拉广告 */
        startRestartTimer(0, false);
        // A new show may report its first click again.
        mClickedAd = false;
    }

    /**
     * Clears the showing flags, reports native hides and the interstitial close, then restarts
     * requesting at once.
     */
    public static void onAdShowFail(AdmobWaterfallAdBaseItem adItem)
    {
        delayResetIsShowingAd();
        int index = adItem.getIndex();
        String containerAdTypeStr = adItem.getAdTypeStr();
        ToolsLogUtils.e(TAG, "container " + containerAdTypeStr + " onAdShowFail index=" + index);

        if (containerAdTypeStr.equals("nativeAd")
                || containerAdTypeStr.equals("inlineBannerAd"))
        {
            AdmobAdMgr.onBeforeNativeAdHideCallback();
        }

        AdmobAdMgr.onInterstitialClosedCallback();
        /** 立即重试拉广告 */
        startRestartTimer(0, false);
    }

    /**
     * Handled like onAdShowFail; only the log differs.
     */
    public static void onAdTryShowFail(AdmobWaterfallAdBaseItem adItem)
    {
        delayResetIsShowingAd();
        int index = adItem.getIndex();
        String containerAdTypeStr = adItem.getAdTypeStr();
        ToolsLogUtils.e(TAG, "container " + containerAdTypeStr + " onAdTryShowFail index=" + index);

        if (containerAdTypeStr.equals("nativeAd")
                || containerAdTypeStr.equals("inlineBannerAd"))
        {
            AdmobAdMgr.onBeforeNativeAdHideCallback();
        }

        AdmobAdMgr.onInterstitialClosedCallback();
        /** 立即重试拉广告 */
        startRestartTimer(0, false);
    }

    /**
     * Expects JSON where "A" lists ';'-joined country codes, "B" holds the config string at the
     * matching position and "X" is the fallback. Example: A ["US;CA","JP"] and country JP pick
     * B[1].
     */
    public static void loadWaterfallConfig(String indexGroupRemoteConfigKey)
    {
        String countryCode = FunctionMgr.getCountryCodeByIpWho();
        ToolsLogUtils.i(TAG, "getConfigStr countryCode=" + countryCode + ", remoteConfigKey=" + indexGroupRemoteConfigKey);
        // An empty IP-based country falls back to the device locale's country in upper case.
        if (countryCode.equals(""))
        {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
        }
        ToolsLogUtils.i(TAG, "getConfigStr countryCode=" + countryCode);
        String rcStr = "";
        if (!AdmobAdMgr.useRemoteConfig())
        {
            rcStr = "";
        }
        else
        {
            rcStr = RemoteConfigMgr.getString(indexGroupRemoteConfigKey);
            StringLogUtil.log("getConfigStr key=", indexGroupRemoteConfigKey, TAG);
        }
        StringLogUtil.log("getConfigStr RemoteConfig rcStr=", rcStr, TAG);

        // Remote values that are missing, empty or "0" give way to the local config from init.
        if (rcStr == null || rcStr.equals("") || rcStr.equals("0"))
        {
            rcStr = mLocalConfigStr;
            StringLogUtil.log("getConfigStr LocalConfig rcStr=", rcStr, TAG);
        }

        String str = "";
        try
        {
            JSONObject jsonObject = new JSONObject(rcStr);
            ToolsLogUtils.i(TAG, "getConfigStr jsonObject=" + jsonObject);

            JSONArray countryCodeList = jsonObject.optJSONArray("A");
            ToolsLogUtils.i(TAG, "getConfigStr countryCodeList=" + countryCodeList);
            int index = -1;
            // A missing "A" makes countryCodeList null; the resulting exception is caught below
            // and yields an empty config.
            for (int i = 0; i < countryCodeList.length(); i++)
            {
                String[] codeList = countryCodeList.getString(i).split(";");
                for (int j = 0; j < codeList.length; j++)
                {
                    if (codeList[j].equals(countryCode))
                    {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                {
                    break;
                }
            }
            ToolsLogUtils.i(TAG, "getConfigStr index=" + index);
            if (index == -1)
            {
                ToolsLogUtils.i(TAG, "getConfigStr index=" + index + ", return " + jsonObject.optString("X"));
                str = jsonObject.optString("X");
            }
            else
            {
                JSONArray configStrList = jsonObject.optJSONArray("B");
                ToolsLogUtils.i(TAG, "getConfigStr index>" + "-1, return " + configStrList.getString(index));
                str = configStrList.getString(index);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorLogger.log(e, new StringBuilder("getConfigGroupType config json parse fail. ex="), TAG);
            // Any parse failure leaves an empty config string, which applies an empty list.
            str = "";
        }

        rcStr = str;
        ToolsLogUtils.i(TAG, "resetWaterfallAdsConfig rcStr=" + rcStr);
        List<WaterfallAdConfig> newWaterfallAdsConfigs = new ArrayList<>();
        if (!(rcStr == null || rcStr.equals("") || rcStr.equals("0"))) {
            String[] midResult = rcStr.split(";");
            boolean hasConfigItemError = false;
            String errorConfigStr = "";
            for (int index = 0; index < midResult.length; index++) {
                // Invalid entries are dropped; one event reports only the last bad entry.
                WaterfallAdConfig configItem = parseConfigItem(midResult[index]);
                if (configItem == null) {
                    hasConfigItemError = true;
                    errorConfigStr = midResult[index];
                    ToolsLogUtils.e(TAG, "resetWaterfallAdsConfig configItem error str=" + midResult);
                }
                else
                {
                    ToolsLogUtils.i(TAG, "resetWaterfallAdsConfig configItem=" + configItem.toString());
                    newWaterfallAdsConfigs.add(configItem);
                }
            }
            if (hasConfigItemError) {
                FirebaseAnalyticsMgr.trackMultiEvent("Event_Error", "type;value", "Ad_Config_Item_Error;" + errorConfigStr);
            }
            // A non-empty string whose entries all failed still ends as an empty list and is
            // applied like an empty config.
            applyWaterfallConfigs(newWaterfallAdsConfigs, false);
        }
        else
        {
            applyWaterfallConfigs(newWaterfallAdsConfigs, true);
        }
    }

    /**
     * Sorts and takes a parsed config list. isEmptyConfig marks a config string with no value.
     */
    private static void applyWaterfallConfigs(List<WaterfallAdConfig> newWaterfallAdsConfigs, boolean isEmptyConfig)
    {
        // For a non-empty list, this sorts by priority, resets the counters and picks the start
        // index from the stored success index.
        if (!isEmptyConfig && !newWaterfallAdsConfigs.isEmpty()) {
            Collections.sort(newWaterfallAdsConfigs);
            ToolsLogUtils.i(TAG, "resetWaterfallAdsConfig final newWaterfallAdsConfigs=" + newWaterfallAdsConfigs);

            // A list whose entries were all invalid is handled as an empty config.
            if (newWaterfallAdsConfigs.size() > 0)
            {
                mIsWaterfallAdsConfigInit = true;
                mWaterfallAdsCurLoadIndex = 0;
                mWaterfallAdsCount = newWaterfallAdsConfigs.size();
                mLowMemoryDeviceInitAdIndex = mWaterfallAdsCount / 2;
                IntLogUtil.log(new StringBuilder("resetWaterfallAdsConfig mWaterfallAdsCount="), mWaterfallAdsCount, TAG);

                int localAdSuccessIndex = FunctionMgr.getIntegerForKey(mLocalAdSuccessIndexKey, -1);
                ToolsLogUtils.i(TAG, "resetWaterfallAdsConfig localAdSuccessIndex=" + localAdSuccessIndex);
                if (localAdSuccessIndex == -1)
                {
                    mLocalAdSuccessIndex = -1;
                    if (DeviceMgr.getTotalMemory() <= LOW_MEMORY_DEVICE_MB)
                    {
                        // With no stored index, low-memory devices start at the middle, e.g. 10
                        // entries give 5; others start at 0.
                        mInitAdIndex = mWaterfallAdsCount / 2;
                    }
                    else
                    {
                        mInitAdIndex = 0;
                    }
                }
                else
                {
                    mLocalAdSuccessIndex = localAdSuccessIndex;
                    // A stored index starts three entries earlier, e.g. 7 gives 4 and 2 gives 0.
                    mInitAdIndex = Math.max(0, localAdSuccessIndex - 3);
                }
                IntLogUtil.log(new StringBuilder("resetWaterfallAdsConfig mInitAdIndex="), mInitAdIndex, TAG);
                mWaterfallAdsIndex = mInitAdIndex;
                IntLogUtil.log(new StringBuilder("resetWaterfallAdsConfig mWaterfallAdsIndex="), mWaterfallAdsIndex, TAG);
            }
        }
        else
        {
            // An empty config still marks the waterfall initialised, so requestAd proceeds but
            // finds no entry to request.
            mIsWaterfallAdsConfigInit = true;
            mWaterfallAdsIndex = 0;
            mWaterfallAdsCurLoadIndex = 0;
            mWaterfallAdsCount = 0;
            IntLogUtil.log(new StringBuilder("resetWaterfallAdsConfig mWaterfallAdsCount="), mWaterfallAdsCount, TAG);
        }
        // Assigned last, after the counters, so the list and its count always change together.
        mWaterfallAdsConfigs = newWaterfallAdsConfigs;
    }

    /**
     * App-open shows get no close callback here; reward shows report viewed, and others report
     * click-closed and then closed, in that order.
     */
    public static void onAdDismiss(AdmobWaterfallAdBaseItem adItem)
    {
        AdmobAdMgr.setIsDisplayNativeAd(false);
        delayResetIsShowingAd();
        int index = adItem.getIndex();
        String containerAdTypeStr = adItem.getAdTypeStr();
        ToolsLogUtils.i(TAG, "container " + containerAdTypeStr + " onAdDismiss index=" + index);

        if (containerAdTypeStr.equals("nativeAd")
                || containerAdTypeStr.equals("inlineBannerAd"))
        {
            AdmobAdMgr.onBeforeNativeAdHideCallback();
        }
        if (!adItem.IsShowAsAppOpenAd())
        {
            if (adItem.IsShowAsRewardAd())
            {
                ToolsLogUtils.i(TAG, "container " + containerAdTypeStr + " onAdDismiss show as reward ad");
                AdmobAdMgr.onRewardedAdViewedCallback();
            }
            else
            {
                AdmobAdMgr.onInterstitialClickClosedCallback();
                AdmobAdMgr.onInterstitialClosedCallback();
            }
        }
    }

    /**
     * Besides answering, raises the cache target by one when nothing is ready and tracks the ready
     * count as an event.
     */
    public static boolean isFullAdLoaded() {
        int canShowAdCount = getCanShowAdCount();
        boolean isAdLoaded = canShowAdCount > 0;
        ToolsLogUtils.i(TAG, "isAdLoaded=" + isAdLoaded);

        if (!isAdLoaded)
        {
            mAdCacheMaxNum = Math.min(mAdCacheMaxNum + 1, mMaxAdCacheMaxNum);
            IntLogUtil.log(new StringBuilder("isAdLoaded not hasAd, mAdCacheMaxNum+1="), mAdCacheMaxNum, TAG);
        }

        FirebaseAnalyticsMgr.trackSingleEvent("Ad_Inter_Cache_Num", "num", String.valueOf(canShowAdCount));

        return isAdLoaded;
    }

    /**
     * Writes "day0;dayNum;todayShows", the format initShowInfo reads back.
     */
    private static void saveShowInfo()
    {
        mShowInfo = mDay0Timestamp + ";" + mDayNum + ";" + mTodayShowNum;
        ToolsLogUtils.d(TAG, "saveShowInfo mShowInfo=" + mShowInfo);
        FunctionMgr.setStringForKey(mShowInfoLocalKey, mShowInfo);
    }

    public static void resumeRequest() {
        ToolsLogUtils.i(TAG, "resumeRequestAd");
        mPauseRequestAd = false;
    }

    /**
     * Lowers the current target if it exceeds the new maximum, but never raises it; e.g. current 2
     * with maximum 1 gives 1, while maximum 4 leaves 2.
     */
    public static void setMaxCacheNum(int maxAdCacheMaxNum)
    {
        mMaxAdCacheMaxNum = maxAdCacheMaxNum;
        mAdCacheMaxNum = Math.min(mAdCacheMaxNum, mMaxAdCacheMaxNum);
    }

    /**
     * Stores references, reads the guarantee and concurrency settings and the show info, picks a
     * config group and loads it, then starts the single worker with the sorted list.
     */
    public static void init(Activity activity, FrameLayout frameTarget, String localConfigStr,
                            String configStrHighLevel,
                            String configStrLowLevel, AdmobFullAdTrackListener fullAdTrackListener)
    {
        mAppActivity = activity;
        mFrameTarget = frameTarget;
        mLocalConfigStr = localConfigStr;
        mFullAdTrackListener = fullAdTrackListener;

        initGuaranteeAdsConfig(configStrHighLevel, configStrLowLevel);

        String rcStr = "";
        if (!AdmobAdMgr.useRemoteConfig())
        {
            rcStr = "";
        }
        else
        {
            rcStr = RemoteConfigMgr.getString("threadcount");
        }

        StringLogUtil.log("initConcurrencyLevel rcStr=", rcStr, TAG);
        if (rcStr == null || rcStr.isEmpty())
        {
            // A missing value means level 2 and an 8000 ms interval.
            rcStr = "2";
        }
        try
        {
            int result = Integer.valueOf(rcStr);
            // Values below 1 become 1, e.g. "0" gives an interval of 4000; "3" gives 12000. A
            // non-numeric value is logged and keeps the previous level.
            result = Math.max(1, result);
            ToolsLogUtils.i(TAG, "initConcurrencyLevel concurrencyLevel=" + result);
            mConcurrencyLevel = result;
            mRequestAnInterval = 4000 * mConcurrencyLevel;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorLogger.log(ex, new StringBuilder("initConcurrencyLevel ex="), TAG);
        }

        initShowInfo();
        initSwitchConditions();
        // The group is chosen from stored show info, so a user who met a condition on an earlier
        // launch starts on the second group.
        if (checkSwitchCondition())
        {
            mIsIndexGroupSwitch = true;
            loadWaterfallConfig(mSecondIndexGroupRemoteConfigKey);
        }
        else
        {
            loadWaterfallConfig(mIndexGroupRemoteConfigKey);
        }

        initNativeAdConfig();
        initNativeStyleConfig();

        // The lifecycle starts before the single worker receives the list.
        mSingleWorkerState.startLifecycle();
        SingleWaterfallAd.initData(mAppActivity, mFrameTarget, mWaterfallAdsConfigs, mFullAdTrackListener);
    }

    public static void addAdItem(AdmobWaterfallAdBaseItem adItem)
    {
        mAdItemList.add(adItem);
    }

    public static void setDebugNativeAdStyleConfig(String str)
    {
        mDebugNativeStyleConfigStr = str;
    }

    /**
     * The first click on a shown ad is tracked by kind, moves the waterfall past a window ending
     * just before the stored success index, and has the single worker request that window.
     */
    public static void onAdClick(AdmobWaterfallAdBaseItem adItem)
    {
        int index = adItem.getIndex();
        String containerAdTypeStr = adItem.getAdTypeStr();
        ToolsLogUtils.i(TAG, "onAdClickCommon container " + containerAdTypeStr + ", index=" + index);

        if (!mClickedAd)
        {
            Bundle params = new Bundle();
            if (adItem.isInlineBannerAd())
            {
                params.putString("TYPE", "INLINE");
            }
            else if (adItem.isNativeAd())
            {
                params.putString("TYPE", "NATIVE");
            }
            else
            {
                params.putString("TYPE", "INTER");
            }
            FirebaseAnalyticsMgr.trackBundleEvent("AD_CLICK_REQUEST", params);

            mClickedAd = true;
            IntLogUtil.log(new StringBuilder("onAdClickCommon mLocalAdSuccessIndex="), mLocalAdSuccessIndex, TAG);
            // Example: a stored index of 15 gives the window 4..14, and a waterfall index of 6
            // jumps to 15; a stored -1 gives 0..0 and leaves the index alone.
            int configAreaStart = Math.max(0, mLocalAdSuccessIndex - 11);
            int configAreaEnd = Math.max(0, mLocalAdSuccessIndex - 1);
            if (mWaterfallAdsIndex < configAreaEnd)
            {
                ToolsLogUtils.i(TAG, "onAdClickCommon remove repetition index " + mWaterfallAdsIndex
                        + "->" + (configAreaEnd + 1 ));
                mWaterfallAdsIndex = configAreaEnd + 1;
            }
            SingleWaterfallAd.startRequest(configAreaStart, configAreaEnd, mCurRound);
        }
    }

    /**
     * Cancels any pending ads timer, then after the delay posts AdsTimerEndRunnable to the UI
     * thread; nothing runs if the activity is gone by then.
     */
    public static void startAdsTimer(int delay)
    {
        ToolsLogUtils.d(TAG, "endAdsTimer");
        GameTimerMgr.cancelTimer(mAdsTimer);
        ToolsLogUtils.i(TAG, "startAdsTimer delay=" + delay);
        mAdsTimer = GameTimerMgr.addOneTimeTask(() ->
        {
            ToolsLogUtils.d(TAG, "endAdsTimer");
            GameTimerMgr.cancelTimer(mAdsTimer);

            if (getAppActivity() == null) {
                return;
            }
            getAppActivity().runOnUiThread(new AdsTimerEndRunnable());
        }, delay, TAG);
    }

    /**
     * Works like startAdsTimer for the restart timer and passes the load-state flag on to
     * RestartTimerEndRunnable.
     */
    public static void startRestartTimer(int delay, boolean ignoreCheckAdLoadSate)
    {
        ToolsLogUtils.d(TAG, "endRestartTimer");
        GameTimerMgr.cancelTimer(mRestartTimer);
        ToolsLogUtils.i(TAG, "startRestartTimer delay=" + delay);
        mRestartTimer = GameTimerMgr.addOneTimeTask(() ->
        {
            ToolsLogUtils.d(TAG, "endRestartTimer");
            GameTimerMgr.cancelTimer(mRestartTimer);
            if (getAppActivity() == null) {
                return;
            }
            getAppActivity().runOnUiThread(new RestartTimerEndRunnable(ignoreCheckAdLoadSate));

        }, delay, TAG);
    }

    /**
     * Counts loaded, unshown items across all rounds, whatever their type.
     */
    public static int getCanShowAdCount()
    {
        int canShowAdCount = 0;
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.isAdLoaded() && !item.hasShowed())
            {
                canShowAdCount++;
            }
        }
        return canShowAdCount;
    }

    /**
     * Picks the loaded, unshown item with the lowest priority value; the strict comparison keeps
     * the earlier item on ties, and the result is null when nothing qualifies.
     */
    public static AdmobWaterfallAdBaseItem getBestAdItem(boolean isFixNativeAd)
    {
        AdmobWaterfallAdBaseItem bestAdItem = null;
        float priority = Integer.MAX_VALUE;
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (item.isAdLoaded() && !item.hasShowed())
            {
                if (isFixNativeAd)
                {
                    if (!item.isNativeAd())
                    {
                        continue;
                    }
                }
                if (item.getPriority() < priority)
                {
                    priority = item.getPriority();
                    bestAdItem = item;
                }
            }
        }
        return bestAdItem;
    }

    /**
     * With no activity the caller gets an immediate close callback; otherwise a double native show
     * or the single best item is shown.
     */
    public static void showAd(String revenueValueList, boolean isFixNativeAd, boolean isShowAsReward)
    {
        mRevenueValueList = revenueValueList;
        if (mAppActivity == null)
        {
            AdmobAdMgr.onInterstitialClosedCallback();
            return;
        }
        ToolsLogUtils.i(TAG, "doShowAd revenueValueList=" + revenueValueList
                + ", fixNativeAd=" + isFixNativeAd + ", asRewardAd=" + isShowAsReward);
        AdmobWaterfallAdBaseItem bestAdItem = null;

        List<AdmobWaterfallAdBaseItem> doubleNativeAdItemList = new ArrayList<>();
        boolean firstBestAdItem = true;
        boolean hasNativeAd = false;
        // Only when the first ready item in list order is native are the ready native items
        // collected, that first one included.
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            /** 若第一个可展示的广告是native广告，收集可展示的native广告用于合并显示 */
            if (item.isAdLoaded() && !item.hasShowed())
            {
                if (firstBestAdItem)
                {
                    if (item.isNativeAd())
                    {
                        firstBestAdItem = false;
                        hasNativeAd = true;
                    }
                    else
                    {
                        firstBestAdItem = false;
                    }
                }
                if (hasNativeAd)
                {
                    if (item.isNativeAd())
                    {
                        doubleNativeAdItemList.add(item);
                    }
                }
            }
        }

        // A double show needs mCanShowDoubleNativeAd, a native first ready item and at least two
        // ready natives.
        if (!mCanShowDoubleNativeAd || !hasNativeAd || doubleNativeAdItemList.size() < 2)
        {
            doubleNativeAdItemList = null;
        }

        if (doubleNativeAdItemList != null && doubleNativeAdItemList.size() >= 2)
        {
            mIsShowingAd = true;
            mIsRealShowingAd = true;
            AdmobAdMgr.setIsDisplayNativeAd(true);
            if (isShowAsReward)
            {
                doubleNativeAdItemList.get(0).setIsShowAsRewardAd(true);
                doubleNativeAdItemList.get(1).setIsShowAsRewardAd(true);
            }
            ToolsLogUtils.i(TAG, "showDoubleNativeAd");

            mRevenueValueList = revenueValueList;

            LayoutInflater inflater = mAppActivity.getLayoutInflater();
            // Inflated without attaching and then added with full-size, centred parameters, so the
            // layout fills mFrameTarget.
            View adsContainer = inflater.inflate(ResourceIds.layout.ad_native_double, mFrameTarget, false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            adsContainer.setLayoutParams(layoutParams);

            mFrameTarget.addView(adsContainer);
            mFrameTarget.requestLayout();

            NativeWaterfallAdItem adItem = (NativeWaterfallAdItem) doubleNativeAdItemList.get(0);
            adItem.setIsShowAsRewardAd(isShowAsReward);
            // Slots 1 and 2 place the two natives in the same container; both get the same revenue
            // list.
            adItem.showNative(true, 1, adsContainer, mRevenueValueList);
            adItem = (NativeWaterfallAdItem) doubleNativeAdItemList.get(1);
            adItem.showNative(true, 2, adsContainer, mRevenueValueList);
        }
        else
        {
            bestAdItem = getBestAdItem(isFixNativeAd);

            if (bestAdItem != null) {
                mIsShowingAd = true;
                mIsRealShowingAd = true;
                if (isShowAsReward)
                {
                    bestAdItem.setIsShowAsRewardAd(true);
                }
                bestAdItem.doShowAd(mRevenueValueList);
                // Only items whose type string is "nativeAd" set the native display flag; inline
                // banners do not.
                if (bestAdItem.getAdTypeStr().equals("nativeAd"))
                {
                    AdmobAdMgr.setIsDisplayNativeAd(true);
                }
            }
            else
            {
                // Nothing ready still reports a close, so the caller's show request always ends
                // with a callback.
                AdmobAdMgr.onInterstitialClosedCallback();
            }
        }
    }

    /**
     * Parses one waterfall entry of the form type-priority-id, where the id starts at the first
     * 'c'. Example: "1-5-cX" gives FullAd, priority 5 and id "cX". Returns null for null input,
     * input shorter than 3 chars, no 'c' after position 0, a non-numeric or Unknown type, a
     * non-numeric or NaN priority or an empty id.
     */
    public static WaterfallAdConfig parseConfigItem(String adConfigStr) {
        WaterfallAdConfig configItem = new WaterfallAdConfig();
        String adConfig = adConfigStr;
        if (adConfig == null || adConfig.length() < 3) {
            return null;
        }

        // Trailing semicolons are removed, e.g. "1-5-cX;;" becomes "1-5-cX".
        while (adConfig.charAt(adConfig.length() - 1) == ';') {
            ToolsLogUtils.e(TAG, "buildAdConfigItem adConfigStr=" + adConfig + ", remove last ;");
            adConfig = adConfig.substring(0, adConfig.length() - 1);
        }

        int firstIndex = adConfig.indexOf('c');
        if (firstIndex <= 0)
        {
            return null;
        }

        // Dropping the character before the first 'c' removes the dash, e.g. "1-5-cX" gives "1-5".
        String typeAndPriority = adConfig.substring(0, firstIndex - 1);
        String[] typeAndPriorityList = typeAndPriority.split("-");
        // Fewer than two parts leave the id empty, so the final check returns null.
        if (typeAndPriorityList.length >= 2)
        {
            int adType;
            try
            {
                adType = Integer.valueOf(typeAndPriorityList[0]);
                configItem.priority = Float.valueOf(typeAndPriorityList[1]);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            // Codes 0 to 3 map to native, full, reward and inline banner; any other code, such as
            // 11, stays Unknown and is rejected, and parsed entries keep isGam false.
            switch (adType)
            {
                case 0:
                    configItem.adType = AdType.NativeAd;
                    break;
                case 1:
                    configItem.adType = AdType.FullAd;
                    break;
                case 2:
                    configItem.adType = AdType.RewardAd;
                    break;
                case 3:
                    configItem.adType = AdType.InlineBannerAd;
                    break;
                default:
                    configItem.adType = AdType.Unknown;
                    break;
            }

            configItem.adUnitId = adConfig.substring(firstIndex);
        }

        if (configItem.adType == null || configItem.adType == AdType.Unknown || Float.isNaN(configItem.priority)
                || configItem.adUnitId == null || configItem.adUnitId.equals(""))
        {
            return null;
        }

        return configItem;
    }

    static boolean isGuaranteeAdRequestSuccess()
    {
        return mIsGuaranteeAdRequestSuccess;
    }

    /**
     * Start index of a round after a guarantee success: near the end of the list, e.g. 8 of 12.
     */
    static int getIndexAfterGuaranteeSuccess()
    {
        return Math.max(0, mWaterfallAdsCount - mWaterfallAdsDeltaIndex);
    }

    /**
     * Goes through the ads timer with no delay, so the request runs on the UI thread.
     */
    public static void requestAds()
    {
        startAdsTimer(0);
    }

    public static void showAsRewardedAd(String revenueValueList)
    {
        showAd(revenueValueList, false, true);
    }

    public static AdmobWaterfallAdBaseItem getHighPriorityAdItem()
    {
        return getBestAdItem(false);
    }

    public static boolean hasReadyAd()
    {
        return getCanShowAdCount() > 0;
    }

    public static boolean isFullAdShow()
    {
        return isShowingAd();
    }

    /**
     * Priority value of the best loaded ad, or Integer.MAX_VALUE when none is loaded.
     */
    public static double getAdPriority()
    {
        AdmobWaterfallAdBaseItem adItem = getBestAdItem(false);
        return adItem == null ? Integer.MAX_VALUE : adItem.getPriority();
    }

    public static int getDay()
    {
        return mDayNum;
    }

    public static int getFullShowCount()
    {
        return mTodayShowNum;
    }

    /**
     * Uses the same <= 2048 test as requestAd and applyWaterfallConfigs.
     */
    public static boolean isLowMemoryDevice()
    {
        return DeviceMgr.getTotalMemory() <= LOW_MEMORY_DEVICE_MB;
    }

    public static boolean isOnlyRequestNativeAd()
    {
        return mOnlyRequestNativeAd;
    }

    public static void setOnlyRequestNativeAd(boolean onlyRequestNativeAd)
    {
        mOnlyRequestNativeAd = onlyRequestNativeAd;
    }

    /**
     * Rewarded video may load while no waterfall request is in flight.
     */
    public static boolean canRequestVideoAd()
    {
        return getInFlightCount() == 0;
    }

    /**
     * A rewarded video shown while waterfall ads stand in for it counts as a show of the day.
     */
    public static void onRewardedVideoShown()
    {
        increaseShowNum();
    }

    /**
     * Writes configs as "type-priority-adUnitId;" entries (type + 10 for Ad Manager), which serves as
     * the identity of a config list.
     */
    public static String toConfigString(List<WaterfallAdConfig> configs)
    {
        // Any type other than native, full or reward is written as 3. Example: a full Ad Manager
        // entry with priority 5 and id "cX" gives "11-5.0-cX;".
        StringBuilder builder = new StringBuilder();
        for (WaterfallAdConfig config : configs)
        {
            int type = config.adType == AdType.NativeAd ? 0 : config.adType == AdType.FullAd ? 1
                    : config.adType == AdType.RewardAd ? 2 : 3;
            builder.append(config.isGam ? type + 10 : type).append('-').append(config.priority)
                    .append('-').append(config.adUnitId).append(';');
        }
        return builder.toString();
    }

    /**
     * init with the waterfall list taken from a campaign route's interstitial section.
     */
    public static void initWithRoute(Activity activity, FrameLayout frameTarget,
                                     CampaignAdRouteResolver.FormatPair pair, SwitchCondition flags,
                                     String routeId, String configStrHighLevel, String configStrLowLevel,
                                     AdmobFullAdTrackListener fullAdTrackListener)
    {
        // init first loads the legacy config with no local fallback, and the route's list then
        // replaces it.
        init(activity, frameTarget, "", configStrHighLevel, configStrLowLevel, fullAdTrackListener);
        refreshRouteConfig(pair, flags, routeId, "", "initial");
    }

    /**
     * Reloads the legacy config of the current group. The route's switch flags are not used: like
     * banner and rewarded, the waterfall does not follow a route's secondary list.
     */
    public static void refreshLegacyConfig(String country, String trigger)
    {
        // The old list and index are kept so an unchanged reload can restore the index.
        String oldConfigStr = toConfigString(mWaterfallAdsConfigs);
        int oldIndex = mWaterfallAdsIndex;
        mRouteId = "";
        // Reloads whichever group is active, so an earlier switch to the second group holds.
        loadWaterfallConfig(mIsIndexGroupSwitch ? mSecondIndexGroupRemoteConfigKey : mIndexGroupRemoteConfigKey);
        finishConfigRefresh(oldConfigStr, oldIndex, "legacy", country, trigger);
    }

    /**
     * Takes the waterfall list from the route's primary list. Entry types are 0 native, 1 full and
     * 3 inline banner, plus 10 for Ad Manager; other types are skipped.
     */
    public static void refreshRouteConfig(CampaignAdRouteResolver.FormatPair pair, SwitchCondition flags,
                                          String routeId, String country, String trigger)
    {
        List<WaterfallAdConfig> configs = new ArrayList<>();
        if (pair != null && pair.primaryConfig != null)
        {
            for (AdConfigSet.AdListEntry entry : pair.primaryConfig.getEntries())
            {
                WaterfallAdConfig config = new WaterfallAdConfig();
                // The last digit is the kind, e.g. 13 is an inline banner through Ad Manager and 2
                // is a reward, which is skipped.
                int type = entry.type % 10;
                config.adType = type == 0 ? AdType.NativeAd : type == 1 ? AdType.FullAd
                        : type == 3 ? AdType.InlineBannerAd : AdType.Unknown;
                config.isGam = entry.type >= 10;
                config.priority = entry.priority;
                config.adUnitId = entry.adId;
                if (config.adType != AdType.Unknown)
                {
                    configs.add(config);
                }
            }
        }
        String oldConfigStr = toConfigString(mWaterfallAdsConfigs);
        int oldIndex = mWaterfallAdsIndex;
        // Set before applying so updateSingleWorkerConfigs sends the new route id.
        mRouteId = routeId;
        // A route with no usable entries applies an empty config, count 0.
        applyWaterfallConfigs(configs, configs.isEmpty());
        finishConfigRefresh(oldConfigStr, oldIndex, "route " + routeId, country, trigger);
    }

    /**
     * An unchanged list keeps the running round where it was; a changed one also goes to the
     * single worker.
     */
    private static void finishConfigRefresh(String oldConfigStr, int oldIndex, String source,
                                            String country, String trigger)
    {
        // Lists with the same entries in the same order compare equal; the restore is needed
        // because applying reset the index.
        boolean changed = !oldConfigStr.equals(toConfigString(mWaterfallAdsConfigs));
        if (changed)
        {
            updateSingleWorkerConfigs();
        }
        else
        {
            mWaterfallAdsIndex = oldIndex;
        }
        ToolsLogUtils.i(TAG, "refreshConfig source=" + source + ", country=" + country + ", trigger=" + trigger
                + ", changed=" + changed + ", configs=" + mWaterfallAdsConfigs);
    }

    private static void updateSingleWorkerConfigs()
    {
        // The single worker gets both the config string as identity and the list itself.
        mSingleWorkerState.applyConfig(toConfigString(mWaterfallAdsConfigs), "waterfall", mRouteId);
        SingleWaterfallAd.resetConfigs(mWaterfallAdsConfigs);
    }

    // 单 worker（SingleWaterfallAd）使用的请求与回调状态
    static AdCallbackHolder.AdCallback getCurrentCallback()
    {
        return mSingleWorkerState.current();
    }

    static boolean isCallbackValid(AdCallbackHolder.AdCallback callback)
    {
        return mSingleWorkerState.isCurrentConfig(callback);
    }

    static int getCachedCount()
    {
        return getCanShowAdCount();
    }

    static int getInFlightCount()
    {
        int count = 0;
        for (AdmobWaterfallAdBaseItem item : mAdItemList)
        {
            if (!item.hasResponse())
            {
                count++;
            }
        }
        return count;
    }

    /**
     * A slot is free while loading and loaded ads together stay below the cache target.
     */
    static boolean hasFreeLoadSlot()
    {
        // Example: one ready ad and one pending request with a target of 2 leave no free slot.
        return getCachedCount() + getInFlightCount() < mAdCacheMaxNum;
    }

    static void addRequestItem(AdmobWaterfallAdBaseItem adItem)
    {
        // Stamping the current callback lets isItemRequestValid tell results of an older config
        // apart.
        adItem.configRequest = getCurrentCallback();
        mSingleWorkerRequestItem = adItem;
        mAdItemList.add(adItem);
    }

    /**
     * An item stays valid while the list holds it, until cleaned or destroyed.
     */
    static boolean isItemValid(AdmobWaterfallAdBaseItem adItem)
    {
        // Items removed by cleanInvalidList or destroyAdItemList stop being valid.
        return mAdItemList.contains(adItem);
    }

    static boolean isItemRequestValid(AdmobWaterfallAdBaseItem adItem)
    {
        // Needs both list membership and a callback that still matches the current config.
        return isItemValid(adItem) && isCallbackValid(adItem.configRequest);
    }

    static boolean isCurrentRequest(AdmobWaterfallAdBaseItem adItem)
    {
        return adItem == mSingleWorkerRequestItem;
    }

    /**
     * The single worker reports the show to the track listener itself, so only analytics and the
     * container's handling run here.
     */
    static void onItemShow(AdmobWaterfallAdBaseItem adItem)
    {
        AdmobWaterfallAdEventHandler.trackShow(adItem);
        onAdShow(adItem);
    }

    static void onItemTryShowFail(AdmobWaterfallAdBaseItem adItem)
    {
        // Routed through a new event handler, the same path items created by requestAd use.
        getAdListener().onAdTryShowFail(adItem);
    }

    static void onItemShowFail(AdError adError, AdmobWaterfallAdBaseItem adItem)
    {
        getAdListener().onAdShowFail(adError, adItem);
    }

    static void onItemClick(AdmobWaterfallAdBaseItem adItem)
    {
        getAdListener().onAdClick(adItem);
    }

    static void onItemDismiss(AdmobWaterfallAdBaseItem adItem)
    {
        getAdListener().onAdDismiss(adItem);
    }

    /** 不声明受检异常而原样抛出 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast is erased at run time, so the original checked exception is thrown unwrapped;
        // the return type lets callers write throw.
        throw (T) thrown;
    }
}

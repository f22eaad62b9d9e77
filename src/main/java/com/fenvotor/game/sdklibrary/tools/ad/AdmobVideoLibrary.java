/*
 * Keeps a cache of loaded AdMob rewarded video ads and picks one to show, loading ad units in a
 * waterfall order parsed from a semicolon-separated config string. initData builds the ordered
 * unit list. requestRewardedAds and startVideoAdTimer drive loads through Timer threads, and
 * tmpRequestRewardedAds does the actual load on the UI thread, moving the unit index forward on
 * failure and resetting it on success. Loaded ads go into a shared static list with their unit's
 * priority, where a lower number wins. showRewardedAd compares the best cached ad with
 * AdmobWaterfallContainer's best item and shows the winner. The ad's full-screen callbacks remove
 * it, report to the game on the GL thread and start the next load.
 */
package com.fenvotor.game.sdklibrary.tools.ad;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.DeviceMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.TimeUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobVideoAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallAdBaseItem;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.ExceptionLogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdmobVideoLibrary {
    private static final String TAG = "VideoAd";

    /**
     * Shared between the UI thread and Timer threads. The copy-on-write list lets loops iterate
     * over a snapshot, so an add or remove during a loop does not throw
     * ConcurrentModificationException. New loads are appended at the end.
     */
    private static List<VideoAdContainer> mVideoAdContainerList = new CopyOnWriteArrayList<>();
    /**
     * One loaded rewarded ad plus the waterfall data it was loaded from. An entry stays in the
     * list from onAdLoaded until one of these removes it: its dismiss or show-failure callback, a
     * show exception, or onDestroy clearing the list.
     */
    public static class VideoAdContainer {
        public RewardedAd mRewardVideoAds = null;

        /**
         * Position in mVideoAdUnitIdList at load time; it stays -1 until onAdLoaded fills it.
         */
        public int mIndex = -1;
        public String mAdId = "";

        /**
         * Copied from the unit's config priority on load. Lower values are preferred when picking
         * an ad, and the default sorts last.
         */
        public float mPriority = (float) Integer.MAX_VALUE;
        /**
         * Set when showRewardedAd picks this entry, so getShowVideoAdContainer skips it while it
         * waits in the list for its callbacks to remove it.
         */
        public boolean mHasShowed = false;
    }

    /**
     * Priority of the unit at the current waterfall index. Once the index has run past the list,
     * it returns Integer.MAX_VALUE, which ranks lowest.
     */
    public static float getCurVideoAdPriority() {
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            return mVideoAdUnitIdList.get(mAdUnitIdIndex).priority;
        }
        else {
            return (float)Integer.MAX_VALUE;
        }
    }

    /**
     * Ad unit id at the current waterfall index. Returns an empty string when the index is at or
     * past mAdUnitIdCount, which includes an empty config where both are 0.
     */
    public static String getCurVideoAdUnitId() {
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            return mVideoAdUnitIdList.get(mAdUnitIdIndex).adId;
        }
        else {
            return "";
        }
    }

    /**
     * Position in mVideoAdContainerList of the entry last handed to show(). The paid, dismiss and
     * show-failure callbacks look the entry up by this index rather than by the ad that fired.
     */
    private static int mShowedVideoAdIndex = -1;
    private static Activity mAppActivity = null;

    /**
     * Only element 0 is read, so each unit gets one load attempt before the waterfall moves to the
     * next index.
     */
    private static final int[] MAX_TRY_TIMES_LIST = { 1, 5 };
    /**
     * Delay before retrying after a failed load, 15 seconds. A no-fill while the network is up
     * retries at once instead.
     */
    private static int mFailRequestDelayTime = 1000 * 15;
    private static List<AdmobWaterfallContainer.AdConfigItem> mVideoAdUnitIdList = new ArrayList<>();

    /**
     * Set when a load is issued; the load callbacks log the elapsed seconds since this time.
     */
    private static long mLoadVideoAdTime = TimeUtils.getCurrentTimeMillis();
    /**
     * Event name and revenue list of the current show, passed on to the track listener and to the
     * paid-event report.
     */
    private static String mEventName = "";
    private static String mRevenueValueList = "";
    /**
     * Current waterfall position. It moves forward after failures and resets to 0 after a
     * successful load or after wrapping past mAdUnitIdCount.
     */
    private static int mAdUnitIdIndex = 0;
    private static int mAdUnitIdCount = 0;
    private static Timer mVideoAdsTimer = null;
    /**
     * Set only by the earned-reward callback. The dismiss handler reads it to choose the viewed or
     * canceled callback, then clears it.
     */
    private static boolean mIsRewardVideoAdsWatched = false;
    /**
     * True from the moment a load is scheduled until a load callback or exception clears it, so
     * requestRewardedAds never starts a second load in parallel.
     */
    private static boolean mIsRequestVideoAdsLoad = false;
    /**
     * Consecutive failures at the current index, compared against MAX_TRY_TIMES_LIST[0].
     */
    private static int mIndexLoadTimes = 0;

    /**
     * mIsShowingAd stays true for one second after the ad closes (see delayResetIsShowingAd),
     * while mIsRealShowingAd is cleared at once.
     */
    private static boolean mIsShowingAd = false;
    private static boolean mIsRealShowingAd = false;
    /**
     * Together with mLoadVideoAdInterval, this stops a new load within 3 seconds of the last
     * successful one while an unshown ad is cached.
     */
    private static long mLastLoadVideoAdTime = 0;
    private static int mLoadVideoAdInterval = 1000 * 3;

    private static String mConfigStr = "";

    private static AdmobVideoAdTrackListener mVideoAdTrackListener = null;

    /**
     * While set, requests are deferred and the timer polls again every 5 seconds instead of
     * loading.
     */
    private static boolean mPauseRequestAd = false;

    /**
     * Threshold compared with DeviceMgr.getTotalMemory(), in the unit the trailing comment marks.
     */
    private final static int MIDDLE_MEMORY_DEVICE_MB = 2048; /* MB */


    // init data
    public static void initData(Activity activity,
                                String rcStr,
                                String defaultStr,
                                String memory2048Str,
                                AdmobVideoAdTrackListener adlVideoAdTrackListener) {
        // Stores the activity used for loads and shows; without it, requestRewardedAds and
        // showRewardedAd return early. The config is the remote string followed by either the
        // default or the low-memory suffix, chosen by total memory, and it is parsed into the
        // waterfall list right away.
        ToolsLogUtils.i(TAG, "initData");
        mAppActivity = activity;
        mConfigStr = rcStr;
        if (isMiddleMemoryDevice() == false) {
            mConfigStr += defaultStr;
        }
        else {
            mConfigStr += memory2048Str;
        }
        mVideoAdTrackListener = adlVideoAdTrackListener;

        initVideoAdUnitIdList();
    }

    /**
     * Rebuilds the waterfall list from mConfigStr. Each ';'-separated piece becomes an item via
     * buildAdConfigItem, and a piece that yields null is skipped. Only the last bad piece is
     * reported, in a single analytics event. Example: "a;b;c" with b rejected gives two items,
     * mAdUnitIdCount=2 and errorStr "b". When no item is valid, the index and count are left
     * unchanged.
     */
    public static void initVideoAdUnitIdList() {
        String rcStr = mConfigStr;
        ToolsLogUtils.i(TAG, "initVideoAdUnitIdList rcStr=" + rcStr);

        // Cleared before parsing so that calling this again replaces the list rather than
        // appending to it.
        mVideoAdUnitIdList.clear();
        boolean hasError = false;
        String errorStr = "";
        String[] tmpStr = rcStr.split(";");
        for (int j = 0; j < tmpStr.length; j++) {
            AdmobWaterfallContainer.AdConfigItem configItem = AdmobWaterfallContainer.buildAdConfigItem(tmpStr[j]);
            if (configItem == null) {
                errorStr = tmpStr[j];
                ToolsLogUtils.e(TAG, "initWaterfallAdsConfig configItem error str=" + tmpStr[j]);
                hasError = true;
                continue;
            }
            ToolsLogUtils.i(TAG, "initWaterfallAdsConfig configItem=" + configItem.toString());

            mVideoAdUnitIdList.add(configItem);
        }
        if (hasError) {
            FirebaseAnalyticsMgr.trackMultiEvent("Event_Error",
                    "type;value",
                    "Ad_Config_Item_Error;"+ errorStr);
        }
                
        // The index restarts at the first unit whenever a non-empty list is built.
        if (mVideoAdUnitIdList.size() > 0) {
            mAdUnitIdIndex = 0;
            mAdUnitIdCount = mVideoAdUnitIdList.size();
            ToolsLogUtils.i(TAG, "initWaterfallAdsConfig mAdUnitIdCount=" + mAdUnitIdCount);
        }
    }

    /**
     * True for devices with total memory at or below 2048, which makes initData pick
     * memory2048Str. For example, 2048 gives true and 3072 gives false.
     */
    public static boolean isMiddleMemoryDevice() {
        long totalMemory = DeviceMgr.getTotalMemory();
        if (totalMemory <= MIDDLE_MEMORY_DEVICE_MB) { /* 2G Ram */
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isPauseRequestAd() {
        return mPauseRequestAd;
    }

    /**
     * True when at least one cached entry has not yet been picked for showing.
     */
    public static boolean isRealRewardedAdLoaded() {
        VideoAdContainer videoAdContainer = getShowVideoAdContainer();
        return videoAdContainer != null;
    }

    public static boolean isRealShowingAd() {
        return mIsRealShowingAd;
    }

    /**
     * Counts either a cached rewarded ad or any ad ready in AdmobWaterfallContainer, since
     * showRewardedAd can fall back to the latter.
     */
    public static boolean isRewardedAdLoaded() {
        boolean rewardedAdLoaded = isRealRewardedAdLoaded();
        boolean waterfallAdLoaded = AdmobWaterfallContainer.isAdLoaded();
        return rewardedAdLoaded || waterfallAdLoaded;
    }

    public static boolean isShowingAd() {
        return mIsShowingAd;
    }

    /**
     * Package-level accessors that the anonymous callbacks and timer tasks below use to read and
     * write the shared static state.
     */
    static boolean isPauseRequestAdValue() {
        return mPauseRequestAd;
    }

    static int[] getMaxTryTimesList() {
        return MAX_TRY_TIMES_LIST;
    }

    static long getLoadVideoAdTime() {
        return mLoadVideoAdTime;
    }

    static int getAdUnitIdCount() {
        return mAdUnitIdCount;
    }

    static int getAdUnitIdIndex() {
        return mAdUnitIdIndex;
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

    static Activity getAppActivity() {
        return mAppActivity;
    }
    static String getRevenueValueList() {
        return mRevenueValueList;
    }
    static int getShowedVideoAdIndex() { return mShowedVideoAdIndex; }

    static List getVideoAdContainerList() { return mVideoAdContainerList; }
    static AdmobVideoAdTrackListener getVideoAdTrackListener() { return mVideoAdTrackListener; }

    static boolean isRewardVideoAdsWatched() {
        return mIsRewardVideoAdsWatched;
    }

    static void setAdUnitIdIndex(int adUnitIdIndex) {
        mAdUnitIdIndex = adUnitIdIndex;
    }

    // destroy myself
    public static void onDestroy() {
        // Detaches the listeners from every cached ad before dropping the list.
        for (VideoAdContainer videoAdContainer : mVideoAdContainerList) {
            destroyVideoAd(videoAdContainer.mRewardVideoAds);
        }
        mVideoAdContainerList.clear();
    }

    static void setEventName(String eventName) {
        mEventName = eventName;
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    /**
     * Only sets the flag, so a load already in flight continues. New requests turn into 5-second
     * retry polls until resumeRequestAd is called.
     */
    public static void pauseRequestAd() {
        ToolsLogUtils.i(TAG, "pauseRequestAd");
        mPauseRequestAd = true;
    }

    static void setIndexLoadTimes(int indexLoadTimes) {
        mIndexLoadTimes = indexLoadTimes;
    }

    static void setRealShowingAd(boolean data) {
        mIsRealShowingAd = data;
    }
    
    /**
     * Entry point for loading. It returns without doing anything when there is no activity, when a
     * load is already in flight, or when an unshown ad is cached and the last load finished less
     * than mLoadVideoAdInterval ago. Example: a load finished at 10000 ms. A call at 11000 is
     * skipped because 13000 > 11000, while a call at 14000 proceeds and adds a second cached ad.
     */
    public static void requestRewardedAds() {
        ToolsLogUtils.i(TAG, "admob requestRewardedAds");
        if (mAppActivity == null) {
            return;
        }

        if (mIsRequestVideoAdsLoad) {
            return;
        }

        if (isRealRewardedAdLoaded() == true
                && mLastLoadVideoAdTime + mLoadVideoAdInterval > TimeUtils.getCurrentTimeMillis()) {
            return;
        }

        // Paused: poll again in 5 seconds with force false, so the retry also waits for the app to
        // be in the foreground.
        if (mPauseRequestAd) {
            startVideoAdTimer(5 * 1000, false);
            return;
        }

        // Set before scheduling so that calls during the 750 ms wait are rejected by the check
        // above.
        mIsRequestVideoAdsLoad = true;

        // A fresh Timer on each call; the load itself then moves to the UI thread in
        // tmpRequestRewardedAds.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                runRequestRewardedAds();
            } // ends run()
        }; // ends TimerTask
        timer.schedule(task, 750);
    }

    static public void resumeRequestAd() {
        ToolsLogUtils.i(TAG, "resumeRequestAd");
        mPauseRequestAd = false;
    }

    static void setRequestVideoAdsLoad(boolean rewardAdsLoad) {
        mIsRequestVideoAdsLoad = rewardAdsLoad;
    }

    static void runRequestRewardedAds() {
        tmpRequestRewardedAds();
    }

    static void setShowingAd(boolean isShowing) {
        mIsShowingAd = isShowing;
    }

    static void setLoadVideoAdTime(long loadVideoAdTime) {
        mLoadVideoAdTime = loadVideoAdTime;
    }

    static void setRevenueValueList(String revenueValueList) {
        mRevenueValueList = revenueValueList;
    }

    static void setShowedVideoAdIndex(int showedVideoAdIndex) {
        mShowedVideoAdIndex = showedVideoAdIndex;
    }

    static void resetShowingAdLater() {
        delayResetIsShowingAd();
    }

    /**
     * Clears the real-showing flag at once but keeps mIsShowingAd true for one more second on a
     * Timer thread.
     */
    static private void delayResetIsShowingAd() {
        mIsRealShowingAd = false;

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                setShowingAd(false);
            } // ends run()
        }; // ends TimerTask
        timer.schedule(task, 1000);
    }

    static VideoAdContainer findShowVideoAdContainer() {
        return getShowVideoAdContainer();
    }

    /**
     * Linear scan for the unshown entry with the smallest priority; the strict comparison means
     * ties keep the earlier entry. Example: priorities 2.0 (shown), 5.0 and 3.0 pick the 3.0
     * entry. Returns null when every entry is shown or the list is empty, and an entry whose
     * priority is Integer.MAX_VALUE is never picked.
     */
    private static VideoAdContainer getShowVideoAdContainer() {
        VideoAdContainer container = null;
        float minPriority = (float)Integer.MAX_VALUE;
        for (VideoAdContainer videoAdContainer : mVideoAdContainerList) {
            if (videoAdContainer.mHasShowed) {
                continue;
            }

            if (videoAdContainer.mPriority < minPriority) {
                container = videoAdContainer;
                minPriority = videoAdContainer.mPriority;
            }
        }

        return container;
    }

    /**
     * Shows the best available ad or reports a cancel. Unless the waterfall container wins, every
     * path ends in one of two ways: a show() call, or AdmobAdMgr.onRewardedAdCanceledCallback on
     * the GL thread followed by an immediate reload via startVideoAdTimer(0).
     */
    public static void showRewardedAd(final String eventName, final String revenueValueList) {
        if (mAppActivity == null) {
            return;
        }

        // A waterfall item with a strictly smaller priority number takes the show, and this method
        // does nothing more.
        boolean hasHigherPriorityFullAd = hasHigherPriorityFullAd();
        if (hasHigherPriorityFullAd) {
            AdmobWaterfallContainer.showAsVideoAd(revenueValueList);
            return;
        }

        if (isRealRewardedAdLoaded()) { // 已加载
            ToolsLogUtils.d(TAG, "showRewardedAds! has video");
            // The show runs on the UI thread, so the entry is looked up again there, since it may
            // have changed since the check above.
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoAdContainer videoAdContainer = findShowVideoAdContainer();
                    RewardedAd showRewardedAds =  videoAdContainer != null ? videoAdContainer.mRewardVideoAds : null;
                    setRewardVideoAdsWatched(false);
                    if (showRewardedAds != null) {
                        try {
                            ToolsLogUtils.e(TAG, "showRewardedAds!");
                            // The index is taken before any removal so the callbacks can find this
                            // entry. Later loads are appended and do not shift it.
                            int index = getVideoAdContainerList().indexOf(videoAdContainer);
                            // Marked as shown immediately so a second showRewardedAd call cannot
                            // pick the same ad.
                            videoAdContainer.mHasShowed = true;
                            setShowedVideoAdIndex(index);

                            // Both showing flags and the event data are set before show() so that
                            // the callbacks it triggers can see them.
                            setShowingAd(true);
                            setRealShowingAd(true);
                            setEventName(eventName);
                            setRevenueValueList(revenueValueList);

                            // show
                            showRewardedAds.show(getAppActivity(), new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    // Handle the reward.
                                    ToolsLogUtils.d(TAG, "The user earned the Reward.");
                                    // Recorded for the dismiss handler, which uses it to decide
                                    // between the viewed and canceled callbacks.
                                    setRewardVideoAdsWatched(true);

                                    AdmobVideoAdTrackListener videoAdTrackListener = getVideoAdTrackListener();
                                    if (videoAdTrackListener != null) {
                                        videoAdTrackListener.onUserEarnedReward(rewardItem, getEventName());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // If show() throws, the entry is detached and removed, the game gets a
                            // cancel on the GL thread, and a new load starts at once. Clearing the
                            // in-flight flag first lets that load pass the guard in
                            // requestRewardedAds.
                            e.printStackTrace();
                            ExceptionLogUtils.logException(e, new StringBuilder("reward show exception="), TAG);

                            setRewardVideoAdsWatched(false);
                            setRequestVideoAdsLoad(false);

                            destroyVideoAd(showRewardedAds);
                            getVideoAdContainerList().remove(videoAdContainer);

                            resetShowingAdLater();

                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdmobAdMgr.onRewardedAdCanceledCallback();
                                }
                            });
                            startVideoAdTimer(0);
                        }
                    } else {
                        // The entry disappeared between the check and the UI-thread run. This is
                        // logged as an empty-ad event and treated as a cancel.
                        ToolsLogUtils.e(TAG, "showRewardedAds! not rewardedAd");
                        FirebaseAnalyticsMgr.trackSingleEvent("AD_ERROR", "type", "AD_EMPTY");

                        setRequestVideoAdsLoad(false);
                        FunctionMgr.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AdmobAdMgr.onRewardedAdCanceledCallback();
                            }
                        });
                        startVideoAdTimer(0);
                    }
                }
            });
        } else {
            // Nothing is cached and no waterfall item is better, so a cancel is reported and
            // loading starts at once.
            ToolsLogUtils.d(TAG, "showRewardedAds! has not video");
            mIsRewardVideoAdsWatched = false;
            mIsRequestVideoAdsLoad = false;

            FunctionMgr.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdmobAdMgr.onRewardedAdCanceledCallback();
                }
            });
            startVideoAdTimer(0);
        }
    }

    static void setRewardVideoAdsWatched(boolean isWatch) {
        mIsRewardVideoAdsWatched = isWatch;
    }

    /**
     * Compares the best cached video entry with AdmobWaterfallContainer's top item, counting a
     * missing side as Integer.MAX_VALUE. Returns true only when a waterfall item exists and its
     * number is strictly lower. Example: waterfall 1.5 against video 2.0 gives true, while 2.0
     * against 2.0 gives false, so ties go to the rewarded ad.
     */
    private static boolean hasHigherPriorityFullAd() {

        VideoAdContainer showVideoAdContainer = getShowVideoAdContainer();
        float videoAdPriority = showVideoAdContainer == null ? Integer.MAX_VALUE : showVideoAdContainer.mPriority;

        AdmobWaterfallAdBaseItem waterfallAdItem = AdmobWaterfallContainer.getHighPriorityAdItem();
        float interstitialAdPriority = waterfallAdItem == null ? Integer.MAX_VALUE : waterfallAdItem.getPriority();

        ToolsLogUtils.d(TAG, "showRewardedAds! full's priority="
                + interstitialAdPriority + ", video's priority=" + videoAdPriority);
        if (waterfallAdItem != null) {
            if (interstitialAdPriority < videoAdPriority) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forced variant: the scheduled task loads without waiting for the app to be in the
     * foreground.
     */
    public static void startVideoAdTimer(int delayTime) {
        startVideoAdTimer(delayTime, true);
    }

    /**
     * Only removes the paid-event and full-screen callbacks from the ad; callers remove the entry
     * from the list themselves.
     */
    public static void destroyVideoAd(RewardedAd videoAd) {
        if (videoAd == null) {
            return;
        }

        videoAd.setOnPaidEventListener(null);
        videoAd.setFullScreenContentCallback(null);
    }

    /**
     * Cancels any pending timer task. It is called before scheduling a new one, so at most one
     * timer is referenced at a time.
     */
    public static void endVideoAdTimer() {
        if (mVideoAdsTimer != null) {
            mVideoAdsTimer.cancel();
            mVideoAdsTimer = null;
        }
    }

    /**
     * Schedules one check after delayTime ms, replacing any pending one. When the check fires, it
     * first drops its own timer reference. With no network it retries after
     * AdmobAdMgr.getNoNetworkDelayTime(). When not forced and the app is in the background, it
     * retries after 10 seconds. When paused, it retries after 5 seconds, and otherwise it calls
     * requestRewardedAds. Each retry keeps the same force value.
     */
    public static void startVideoAdTimer(int delayTime, final boolean force) {
        // 1. end mVideoAdsTimer
        // 2. mVideoAdsTimer schedule
        // 3. define run
        // 3.1 end mVideoAdsTimer
        // 3.2 if (network) -> requestRewardedAds
        // 3.3 else -> startVideoAdTimer again
        ToolsLogUtils.i(TAG, "startVideoAdTimer delay=" + delayTime + ", force=" + force);
        endVideoAdTimer();

        mVideoAdsTimer = new Timer();

        // define run
        TimerTask task = new TimerTask() {
            public void run() {
                // Cancelling from inside the running task lets this task finish but ends the
                // timer's thread; the retries below each create a fresh timer.
                endVideoAdTimer();
                if (!FunctionMgr.isNetworkConnected()) {
                    ToolsLogUtils.i(TAG, "startVideoAdTimer no network");
                    startVideoAdTimer(AdmobAdMgr.getNoNetworkDelayTime(), force);
                }
                else {
                    if (force == true || AdmobWaterfallContainer.isAppForeground()) {
                        if (isPauseRequestAdValue()) {
                            ToolsLogUtils.i(TAG, "startAdsTimer pauseRequestAd");
                            startVideoAdTimer(5 * 1000, force);
                        }
                        else {
                            requestRewardedAds();
                        }
                    
                    }
                    else {
                        startVideoAdTimer(10 * 1000, force);
                    }
                }
            }
        }; // ends TimerTask

        mVideoAdsTimer.schedule(task, delayTime);
    }

    /**
     * Runs the actual load on the UI thread for the unit at the current waterfall index, then
     * stamps the request time and notifies the track listener. Any exception while starting the
     * load only clears the in-flight flag.
     */
    private static void tmpRequestRewardedAds() {

        final Activity activity = mAppActivity;
        if(activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToolsLogUtils.e(TAG, "LoadRewardAds...");
                try {

                    String adUnitId = getCurVideoAdUnitId();
                    ToolsLogUtils.i(TAG, "index=" + getAdUnitIdIndex() + ", adUnitId=" + adUnitId);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(getAppActivity(), adUnitId,
                        adRequest, new RewardedAdLoadCallback(){
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error.
                                    setRequestVideoAdsLoad(false);
                                    // With the in-flight flag already cleared, the retry timer
                                    // below can start a new load. Only code 3 counts as no fill,
                                    // and any code not listed keeps the label UnKnown.
                                    boolean isNoFill = false;
                                    String errorCode = "UnKnown";
                                    int num = loadAdError.getCode();
                                    switch (num) {
                                        case 3:
                                            errorCode = "No fill";
                                            isNoFill = true;
                                            break;
                                        case 0:
                                            errorCode = "Internal error";
                                            break;
                                        case 1:
                                            errorCode = "Invalid request";
                                            break;
                                        case 2:
                                            errorCode = "Network Error";
                                            break;
                                    }
                                    ToolsLogUtils.e(TAG, "Rewarded Video Load ErrorCode: " + errorCode + ", Time = " + (TimeUtils.getCurrentTimeMillis() - getLoadVideoAdTime()) / 1000.0f);

                                    AdmobVideoAdTrackListener videoAdTrackListener = getVideoAdTrackListener();
                                    if (videoAdTrackListener != null) {
                                        videoAdTrackListener.onAdFailedToLoad(loadAdError);
                                    }

                                    // With MAX_TRY_TIMES_LIST[0] equal to 1, every failure moves
                                    // to the next unit. Example with three units: failing at index
                                    // 0 sets index 1 and retries with force. Failing at index 2
                                    // sets index 3, which reaches the count, so the index wraps to
                                    // 0 and the retry waits for the foreground.
                                    setIndexLoadTimes(getIndexLoadTimes() + 1);
                                    int maxTryTimes = getMaxTryTimesList()[0];
                                    if (getIndexLoadTimes() >= maxTryTimes) {
                                        setIndexLoadTimes(0);
                                        setAdUnitIdIndex( getAdUnitIdIndex() + 1);
                                    }

                                    // A no-fill while the network is up means the unit had no ad
                                    // to give, so the next unit is tried at once instead of after
                                    // 15 seconds.
                                    int requestDelay = getFailRequestDelayTime();
                                    if (isNoFill && FunctionMgr.isNetworkConnected()) {
                                        requestDelay = 0;
                                    }

                                    ToolsLogUtils.i(TAG, "onAdFailedToLoad mAdUnitIdIndex=" + getAdUnitIdIndex() + ", mAdUnitIdCount=" + getAdUnitIdCount());
                                    if (getAdUnitIdIndex() >= getAdUnitIdCount()) {
                                        ToolsLogUtils.i(TAG, "onAdFailedToLoad restart");
                                        setAdUnitIdIndex(0);
                                        startVideoAdTimer(requestDelay, false);
                                    }
                                    else {
                                        startVideoAdTimer(requestDelay);
                                    }
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                    // Success resets the per-index failure count and the in-flight
                                    // flag, and caches the ad with its unit's priority. It then
                                    // sets the index back to 0 so the next load starts from the
                                    // top of the waterfall.
                                    setIndexLoadTimes(0);
                                    setRequestVideoAdsLoad(false);
                                    VideoAdContainer videoAdContainer = new VideoAdContainer();
                                    videoAdContainer.mRewardVideoAds = rewardedAd;
                                    videoAdContainer.mAdId = rewardedAd.getAdUnitId();
                                    videoAdContainer.mIndex = getAdUnitIdIndex();
                                    videoAdContainer.mPriority = getCurVideoAdPriority();
                                    getVideoAdContainerList().add(videoAdContainer);
                                    // Read by requestRewardedAds to hold off a further load for
                                    // mLoadVideoAdInterval.
                                    mLastLoadVideoAdTime = TimeUtils.getCurrentTimeMillis();
                                    setAdUnitIdIndex(0);

                                    ToolsLogUtils.e(TAG, "Rewarded Video Load Finish!  Time = " + (TimeUtils.getCurrentTimeMillis() - getLoadVideoAdTime()) / 1000.0f);
                                    AdmobVideoAdTrackListener videoAdTrackListener = getVideoAdTrackListener();
                                    if (videoAdTrackListener != null) {
                                        videoAdTrackListener.onAdLoaded();
                                    }

                                    // Revenue is reported for the entry at mShowedVideoAdIndex,
                                    // together with the revenue list given to showRewardedAd.
                                    rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue) {
                                            VideoAdContainer videoAdContainer = (VideoAdContainer) getVideoAdContainerList().get(getShowedVideoAdIndex());
                                            RewardedAd showRewardedAds =  videoAdContainer != null ? videoAdContainer.mRewardVideoAds : null;
                                            if (showRewardedAds == null) {
                                                FirebaseAnalyticsMgr.trackSingleEvent("AD_ERROR", "type", "AD_EMPTY_PAID_EVENT");
                                                ToolsLogUtils.i(TAG, "Rewarded onPaidEvent no rewardedAd");
                                                return;
                                            }

                                            ToolsLogUtils.i(TAG, "Rewarded onPaidEvent");
                                            AdmobAdMgr.onMyPaidEvent(adValue, "reward", "", showRewardedAds.getAdUnitId(),
                                                    showRewardedAds.getResponseInfo(), getRevenueValueList());
                                        }
                                    });

                                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            ToolsLogUtils.d(TAG, "Rewarded Video was dismissed.");
                                            // On dismissal, the shown entry is detached and
                                            // removed and the showing flags are cleared, one of
                                            // them a second later. On the GL thread the game is
                                            // told viewed if a reward was earned, otherwise
                                            // canceled. The reward flag is then reset for the next
                                            // show.
                                            VideoAdContainer videoAdContainer = (VideoAdContainer) getVideoAdContainerList().get(getShowedVideoAdIndex());
                                            destroyVideoAd(videoAdContainer.mRewardVideoAds);
                                            getVideoAdContainerList().remove(videoAdContainer);

                                            resetShowingAdLater();

                                            FunctionMgr.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isRewardVideoAdsWatched()) {
                                                        AdmobAdMgr.onRewardedAdViewedCallback();
                                                        ToolsLogUtils.d(TAG, "1111");
                                                    }
                                                    else {
                                                        AdmobAdMgr.onRewardedAdCanceledCallback();
                                                        ToolsLogUtils.d(TAG, "2222");
                                                    }

                                                    setRewardVideoAdsWatched(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            ToolsLogUtils.d(TAG, "Rewarded Video failed to show.");

                                            // A show failure ends like a dismissal without a
                                            // reward: the entry is removed and a cancel is
                                            // reported.
                                            VideoAdContainer videoAdContainer = (VideoAdContainer) getVideoAdContainerList().get(getShowedVideoAdIndex());
                                            destroyVideoAd(videoAdContainer.mRewardVideoAds);
                                            getVideoAdContainerList().remove(videoAdContainer);

                                            resetShowingAdLater();

                                            FunctionMgr.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AdmobAdMgr.onRewardedAdCanceledCallback();
                                                    setRewardVideoAdsWatched(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown.
                                            ToolsLogUtils.d(TAG, "Rewarded Video was shown.");
                                            // Once the ad is on screen, loading of the next ad
                                            // starts immediately with force, and
                                            // AdmobWaterfallContainer's restart timer is started.
                                            AdmobVideoAdTrackListener videoAdTrackListener = getVideoAdTrackListener();
                                            if (videoAdTrackListener != null) {
                                                videoAdTrackListener.onAdShow(getEventName());
                                            }

                                            startVideoAdTimer(0);
                                            AdmobWaterfallContainer.startRestartTimer();
                                        }
                                    });

                                    // The game is told about the new ad on the GL thread, after
                                    // all callbacks are attached.
                                    FunctionMgr.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AdmobAdMgr.onRewardedAdLoadedFinishCallback();
                                        }
                                    });
                                }});
                    // Stamped after the load call returns; the callbacks log elapsed time against
                    // it.
                    setLoadVideoAdTime(new Date().getTime());

                    AdmobVideoAdTrackListener videoAdTrackListener = getVideoAdTrackListener();
                    if (videoAdTrackListener != null) {
                        videoAdTrackListener.onAdRequest();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    setRequestVideoAdsLoad(false);
                }
            }});
    }
}

/*
 * Loads and shows rewarded video ads as a waterfall over a priority-ranked list of ad unit ids,
 * falling back through the list on failure and keeping every loaded, unshown ad in a shared list.
 * initData must run first: it stores the activity and builds the id list, and every request or
 * show path returns early while the activity is null. requestRewardedAds gates and delays a load.
 * The load runs on the UI thread and retries through a timer on failure. On success it registers
 * the callbacks that remove the shown ad, call back into AdmobLibrary on the GL thread and request
 * the next ad. showRewardedAd compares the best loaded ad's priority with the best waterfall
 * item's and shows whichever has the lower value.
 */
package cn.garnovex.toolkit;

import android.util.Pair;

import androidx.annotation.NonNull;

import cn.garnovex.toolkit.waterfallad.AdmobWaterfallAdBaseItem;
import cn.garnovex.toolkit.waterfallad.AdmobWaterfallContainerLibrary;

import com.DordaLio.garnovex.AppActivity;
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

/**
 * All state is static, so the class acts as one process-wide ad manager shared by the timer, UI
 * and GL threads.
 */
public class AdmobVideoLibrary {
    private static final String TAG = "VideoAd";

    /**
     * Loaded ads waiting to be shown. It is a copy-on-write list because it is iterated and
     * mutated from the UI thread, timer threads and ad callbacks.
     */
    private static List<VideoAdContainer> mVideoAdContainerList = new CopyOnWriteArrayList<>();
    /**
     * Time in milliseconds of the last successful load. It is compared with mLoadVideoAdInterval
     * to throttle extra loads while an unshown ad exists.
     */
    private static long mLastLoadVideoAdTime = 0L;
    private static int mLoadVideoAdInterval = 3000;
    /**
     * Position in mVideoAdContainerList of the ad passed to show(). The paid-event and full-screen
     * callbacks use it to find their container.
     */
    private static int mShowedVideoAdIndex = -1;

    private static AppActivity mAppActivity = null;

    // 中等内存设备的内存上限(MB)
    private static final int MIDDLE_MEMORY_DEVICE_MB = 2048;

    /**
     * Attempts allowed per ad unit before moving on. The first entry is used for every id except
     * the last, and the second for the last id.
     */
    private static final int[]
            MAX_TRY_TIMES_LIST = {1, 5};

    // 默认请求失败延迟时间
    private static int mFailRequestDelayTime = 15000;

    /**
     * Parsed (priority, ad unit id) pairs in string order. A lower priority value is preferred
     * when choosing what to show.
     */
    private static List<Pair<Float, String>> mVideoAdUnitIdList = new ArrayList<>();    // 瀑布流广告id列表

    /**
     * Start time of the current load. It is used only to log elapsed seconds in the load
     * callbacks.
     */
    private static long mLoadVideoAdTime = new Date().getTime();
    /**
     * Waterfall cursor into mVideoAdUnitIdList. Failures advance it, and a success or running past
     * mAdUnitIdCount resets it to 0.
     */
    private static int mAdUnitIdIndex = 0;
    private static int mAdUnitIdCount = 0;
    /**
     * One-shot timer that schedules a retry. A new schedule always cancels the previous one first.
     */
    private static Timer mVideoAdsTimer = null;
    private static boolean mIsPaused = false;
    /**
     * Set by the reward listener during a show, then read and cleared on the GL thread after
     * dismissal to pick viewed or canceled.
     */
    private static boolean mIsRewardVideoAdsWatched = false;
    // 是否在请求视频广告加载
    private static volatile boolean mIsRequestVideoAdsLoad = false;
    // 请求id加载次数
    private static int mIndexLoadTimes = 0;
    // 是否在显示全屏广告中
    private static boolean mIsShowingAd = false;

    /**
     * One loaded ad together with the waterfall index and priority it was loaded at. mHasShowed
     * excludes it from selection once show() has been called.
     */
    static class VideoAdContainer {
        public RewardedAd mRewardVideoAds = null;
        public int mIndex = -1;
        public String mAdId = "";
        /**
         * Defaults to the same ceiling that getShowVideoAdContainer starts from. A container left
         * at this value can never win its strict less-than comparison.
         */
        public float mPriority = 2147483647;
        public boolean mHasShowed = false;
    }

    /**
     * Must be called before any request or show, since those paths return early while mAppActivity
     * is null.
     */
    public static void initData(AppActivity appActivity) {
        FenvoTorLog.i(TAG, "initData");
        mAppActivity = appActivity;
        // 初始化激励视频广告id列表，用于瀑布流
        initVideoAdUnitIdList();
    }

    // 每项格式为 "类型-优先级-广告id"，以 ; 分隔
    static public void initVideoAdUnitIdList() {
        // The device's memory class picks one of two fixed strings. Both strings share their first
        // two entries and differ only in the third entry and its priority (12.5 versus 4).
        String rcStr = "";
        if (isMiddleMemoryDevice()) {
            rcStr = "2-1.5-ca-app-pub-0000000000000000/0000000001;" +
                    "2-3.5-ca-app-pub-0000000000000000/0000000002;" +
                    "2-12.5-ca-app-pub-0000000000000000/0000000003;";
        } else {
            rcStr = "2-1.5-ca-app-pub-0000000000000000/0000000001;" +
                    "2-3.5-ca-app-pub-0000000000000000/0000000002;" +
                    "2-4-ca-app-pub-0000000000000000/0000000004;";
        }
        FenvoTorLog.i(TAG, "initVideoAdUnitIdList rcStr=" + rcStr);
        // Clearing first makes repeated calls replace the list rather than append to it.
        mVideoAdUnitIdList.clear();
        String[] ids = rcStr.split(";");
        Pair<Float, String> pair = null;
        Float priority = 0.0f;
        for (int i = 0; i < ids.length; ++i) {
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList for i=" + i);
            String strVal = ids[i];
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList for strVal=" + strVal);
            // Skips empty or very short pieces, such as the empty trailing element a split can
            // yield.
            if (strVal.length() < 3) {
                continue;
            }

            // The id is taken to start at the first 'c', so the type and priority part before it
            // must contain no 'c'. For "2-3.5-c…", index points at that 'c'.
            int index = strVal.indexOf('c');
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList c index=" + index);
            if (index < 0) {
                continue;
            }

            // Drops the dash before the id. In the example, preStr is "2-3.5", which splits into
            // ["2", "3.5"], giving priority 3.5 and the id from 'c' onward.
            String preStr = strVal.substring(0, index - 1);
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList preStr=" + preStr);
            String[] subStrList = preStr.split("-");
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList subStrList=" + subStrList);
            if (subStrList.length < 2) {
                continue;
            }
            String strPriority = subStrList[1];
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList strPriority=" + strPriority);
            // Throws NumberFormatException on a non-numeric priority, which is not caught here.
            priority = Float.valueOf(strPriority);
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList priority=" + priority);

            String strAdId = strVal.substring(index);
            FenvoTorLog.i(TAG, "initVideoAdUnitIdList strAdId=" + strAdId);
            pair = new Pair<Float, String>(priority, strAdId);
            mVideoAdUnitIdList.add(pair);
        }

        // If nothing parsed, the old index and count are kept even though the list is now empty.
        if (mVideoAdUnitIdList.size() > 0) {
            mAdUnitIdIndex = 0;
            mAdUnitIdCount = mVideoAdUnitIdList.size();
            FenvoTorLog.i(TAG, "initWaterfallAdsConfig mAdUnitIdCount=" + mAdUnitIdCount);
        }
    }

    /**
     * While paused, only forced requests go through (see requestRewardedAds).
     */
    static public void onPause() {
        mIsPaused = true;
    }

    static public void onResume() {
        mIsPaused = false;
    }

    /**
     * Detaches the callbacks from every held ad before dropping the list, so no callback fires
     * into removed containers.
     */
    static public void onDestroy() {
        for (VideoAdContainer item : mVideoAdContainerList) {
            RewardedAd rewardVideoAds = item.mRewardVideoAds;
            if (rewardVideoAds != null) {
                destroyVideoAd(rewardVideoAds);
            }
        }

        mVideoAdContainerList.clear();
    }

    /**
     * True when DeviceLibrary reports total memory at or below 2048. The existing comment gives
     * this limit in MB.
     */
    protected static boolean isMiddleMemoryDevice() {
        if (DeviceLibrary.getTotalMemory() <= MIDDLE_MEMORY_DEVICE_MB) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels any pending retry, then schedules exactly one requestRewardedAds after delay
     * milliseconds. Because that call is unforced, it does nothing while paused.
     */
    static public void startVideoAdTimer(int delay) {
        FenvoTorLog.i(TAG, "startVideoAdTimer delay=" + delay);
        endVideoAdTimer();
        mVideoAdsTimer = new Timer();
        mVideoAdsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestRewardedAds();

                // Cancels its own timer so the thread ends after this single run.
                mVideoAdsTimer.cancel();
                mVideoAdsTimer = null;
            }
        }, delay);
    }

    static public void endVideoAdTimer() {
        if (mVideoAdsTimer != null) {
            mVideoAdsTimer.cancel();
            mVideoAdsTimer = null;
        }
    }

    /**
     * Returns the priority of the id at the waterfall cursor, or the 2147483647 ceiling when the
     * cursor is past the list.
     */
    static public float getCurVideoAdPriority() {
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            return mVideoAdUnitIdList.get(mAdUnitIdIndex).first;
        } else {
            return 2147483647;
        }
    }

    /**
     * Returns an empty string when the cursor is past the end or the list is empty.
     */
    static public String getCurVideoAdUnitId() {
        String adUnitIdS = "";
        if (mAdUnitIdIndex < mAdUnitIdCount) {
            adUnitIdS = mVideoAdUnitIdList.get(mAdUnitIdIndex).second;
        }
        return adUnitIdS;
    }

    /**
     * True if either an unshown rewarded ad or any waterfall ad is loaded.
     */
    static public boolean isRewardedAdLoaded() {
        boolean isRealLoaded = isRealRewardedAdLoaded();
        boolean isWaterfallLoaded = AdmobWaterfallContainerLibrary.isAdLoaded();

        return isRealLoaded || isWaterfallLoaded;
    }

    static public void requestRewardedAds() {
        requestRewardedAds(false);
    }

    /**
     * Synchronized so that the check and set of mIsRequestVideoAdsLoad happen atomically across
     * threads.
     */
    static public synchronized void requestRewardedAds(boolean isForceRequest) {
        FenvoTorLog.i(TAG, "admob requestRewardedAds");
        if (mAppActivity == null) {
            return;
        }

        // 暂停时只允许强制请求
        if (mIsPaused && isForceRequest == false) {
            return;
        }

        // Only one load may be in flight. The flag is cleared only by the load callbacks, an
        // exception while starting the load, or the show failure paths.
        if (mIsRequestVideoAdsLoad) {
            return;
        }

        // An unshown ad does not block loading, so several ads can accumulate. It only throttles a
        // new load to one per 3000 ms after the last success.
        if (isRealRewardedAdLoaded()) {
            if (mLastLoadVideoAdTime + mLoadVideoAdInterval > new Date().getTime()) {
                return;
            }
        }

        // Set before the 750 ms delay, so calls made during the delay are also rejected.
        mIsRequestVideoAdsLoad = true;

        final Timer requestTimer = new Timer();
        requestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestTimer.cancel();
                tmpRequestRewardedAds();
            }
        }, 750);
    }

    /**
     * Runs on the timer thread. It logs the request event there and then hops to the UI thread for
     * the actual load.
     */
    static private void tmpRequestRewardedAds() {
        // 开始加载时打点ad_reward_request，加载成功打点ad_reward_request_success，加载失败打点ad_reward_request_fail，附带error_message
        ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request");
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FenvoTorLog.e(TAG, "LoadRewardAds...");

                try {
                    // Loads from the id at the current waterfall cursor, which is an empty string
                    // if the cursor is out of range.
                    String adUnitId = getCurVideoAdUnitId();
                    FenvoTorLog.i(TAG, "index=" + mAdUnitIdIndex + ", adUnitId=" + adUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    RewardedAd.load(mAppActivity, adUnitId,
                            adRequest, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Clears the in-flight flag first so the retry scheduled below
                                    // is not rejected.
                                    mIsRequestVideoAdsLoad = false;

                                    String message = "UnKnown";
                                    boolean isNoFill = false;
                                    // Error codes not listed here are reported as "UnKnown" and
                                    // never count as no fill.
                                    switch (loadAdError.getCode()) {
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                            message = "Internal error";
                                            break;
                                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                            message = "Invalid request";
                                            break;
                                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                            message = "Network Error";
                                            break;
                                        case AdRequest.ERROR_CODE_NO_FILL:
                                            message = "No fill";
                                            isNoFill = true;
                                            break;
                                    }
                                    FenvoTorLog.e(TAG, "Rewarded Video Load ErrorCode: " + message
                                            + ", Time = " + (new Date().getTime() - mLoadVideoAdTime) / 1000.0f);
                                    ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_reward_request_fail",
                                            "error_message", message);

                                    // 重试策略
                                    ++mIndexLoadTimes;
                                    // Worked case with three ids: index 0 fails once and moves to
                                    // 1, and index 1 fails once and moves to 2. The last index
                                    // needs five failures before it moves to 3, which then wraps
                                    // back to 0.
                                    int maxTryTimes = MAX_TRY_TIMES_LIST[0];
                                    if (mAdUnitIdIndex + 1 < mAdUnitIdCount) {
                                        maxTryTimes = MAX_TRY_TIMES_LIST[0];
                                    } else {
                                        maxTryTimes = MAX_TRY_TIMES_LIST[1];
                                    }

                                    // The counter resets whenever the cursor advances, so each id
                                    // gets its own attempt count.
                                    if (mIndexLoadTimes >= maxTryTimes) {
                                        mIndexLoadTimes = 0;
                                        ++mAdUnitIdIndex;
                                    }

                                    // No Fill且网络已连接时立即重新请求，否则延迟请求
                                    int delayTime = mFailRequestDelayTime;
                                    // Retries immediately only on no fill with a connected
                                    // network. Every other failure waits mFailRequestDelayTime
                                    // (15000 ms).
                                    if (isNoFill && FunctionLibrary.isNetworkConnected()) {
                                        delayTime = 0;
                                    }

                                    // Both branches schedule a retry. The first also wraps the
                                    // cursor to the top of the list after the last id has used its
                                    // attempts.
                                    if (mAdUnitIdIndex >= mAdUnitIdCount) {
                                        mAdUnitIdIndex = 0;
                                        startVideoAdTimer(delayTime);
                                    } else {
                                        startVideoAdTimer(delayTime);
                                    }
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                    // Resets the attempt counter and frees the in-flight gate for
                                    // the next request.
                                    mIndexLoadTimes = 0;
                                    mIsRequestVideoAdsLoad = false;
                                    VideoAdContainer videoAdContainer = new VideoAdContainer();
                                    videoAdContainer.mRewardVideoAds = rewardedAd;
                                    videoAdContainer.mAdId = rewardedAd.getAdUnitId();
                                    videoAdContainer.mIndex = mAdUnitIdIndex;
                                    // The priority is read before the cursor is reset below, so
                                    // the container gets the priority of the id that actually
                                    // loaded.
                                    videoAdContainer.mPriority = getCurVideoAdPriority();
                                    mVideoAdContainerList.add(videoAdContainer);
                                    mLastLoadVideoAdTime = new Date().getTime();
                                    // Every success restarts the waterfall from the first id for
                                    // the next load.
                                    mAdUnitIdIndex = 0;
                                    FenvoTorLog.e(TAG, "Rewarded Video Load Finish!  Time = " +
                                            (new Date().getTime() - mLoadVideoAdTime) / 1000.0f);
                                    ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request_success");

                                    rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue) {
                                            // Looks the ad up by the recorded show index rather
                                            // than by this callback's own ad, so it depends on
                                            // mShowedVideoAdIndex still pointing at the shown ad.
                                            RewardedAd ads = mVideoAdContainerList.get(mShowedVideoAdIndex).mRewardVideoAds;
                                            FenvoTorLog.i(TAG, "Rewarded onPaidEvent");
                                            AdmobLibrary.onMyPaidEvent(adValue,
                                                    "reward", ads.getAdUnitId(),
                                                    ads.getResponseInfo());
                                        }
                                    });
                                    // 设置全屏内容回调
                                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        // On dismissal, the shown container is detached and
                                        // removed, and the game is told on the GL thread whether
                                        // the reward was earned.
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            FenvoTorLog.d(TAG, "Rewarded Video was dismissed.");
                                            VideoAdContainer curVideoAdContainer = mVideoAdContainerList.get(mShowedVideoAdIndex);
                                            destroyVideoAd(curVideoAdContainer.mRewardVideoAds);
                                            mVideoAdContainerList.remove(curVideoAdContainer);

                                            if (mAppActivity == null) {
                                                return;
                                            }

                                            // 在GL线程中回调游戏
                                            mAppActivity.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The reward listener sets this flag during the
                                                    // show, and it decides between the viewed and
                                                    // canceled callbacks.
                                                    if (mIsRewardVideoAdsWatched) {
                                                        AdmobLibrary.onRewardedAdViewed();
                                                        FenvoTorLog.d(TAG, "1111");
                                                    } else {
                                                        AdmobLibrary.onRewardedAdCanceled();
                                                        FenvoTorLog.d(TAG, "2222");
                                                    }

                                                    mIsRewardVideoAdsWatched = false;
                                                }
                                            });
                                            // mIsShowingAd stays true for a further 1000 ms after
                                            // dismissal.
                                            delayResetIsShowingAd();
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            FenvoTorLog.d(TAG, "Rewarded Video failed to show.");
                                            VideoAdContainer curVideoAdContainer = mVideoAdContainerList.get(mShowedVideoAdIndex);
                                            destroyVideoAd(curVideoAdContainer.mRewardVideoAds);
                                            mVideoAdContainerList.remove(curVideoAdContainer);
                                            if (mAppActivity != null) {
                                                mAppActivity.runOnGLThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AdmobLibrary.onRewardedAdCanceled();
                                                        mIsRewardVideoAdsWatched = false;
                                                    }
                                                });
                                            }
                                            delayResetIsShowingAd();
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            FenvoTorLog.d(TAG, "Rewarded Video was shown.");
                                            // Forces a new load as soon as an ad appears,
                                            // bypassing the pause check, so a replacement is
                                            // loading while this one plays.
                                            requestRewardedAds(true);
                                        }
                                    });

                                    // The load-finished callback is skipped if the activity has
                                    // been cleared.
                                    if (mAppActivity == null) {
                                        return;
                                    }

                                    // 回调游戏，加载完成
                                    mAppActivity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AdmobLibrary.onRewardedAdLoadedFinish();
                                        }
                                    });
                                }
                            });
                    // Set after load() returns, so the elapsed times logged in the callbacks are
                    // measured from the issuing of the request.
                    mLoadVideoAdTime = new Date().getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while starting the load frees the gate. No retry is scheduled from
                    // this path.
                    mIsRequestVideoAdsLoad = false;
                }
            }
        });
    }

    /**
     * Each call starts its own timer, and after one second it clears the showing flag and cancels
     * itself.
     */
    static private void delayResetIsShowingAd() {
        final Timer resetTimer = new Timer();
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                resetTimer.cancel();
                mIsShowingAd = false;
            }
        }, 1000);
    }

    /**
     * True when some container has not yet been shown and its priority is below the 2147483647
     * ceiling.
     */
    static public boolean isRealRewardedAdLoaded() {
        return getShowVideoAdContainer() != null;
    }

    /**
     * Only detaches listeners. The ad object stays referenced until its container leaves the list.
     */
    public static void destroyVideoAd(RewardedAd rewardVideoAds) {
        rewardVideoAds.setOnPaidEventListener(null);
        rewardVideoAds.setFullScreenContentCallback(null);
    }

    /**
     * Picks the lower priority value of the best rewarded ad and the best waterfall item. Each
     * side defaults to the 2147483647 ceiling when it has nothing.
     */
    static public void showRewardedAd(String placement) {
        if (mAppActivity == null) {
            return;
        }

        VideoAdContainer showVideoAdContainer = getShowVideoAdContainer();
        float videoAdsPriority = 2147483647;
        if (showVideoAdContainer != null) {
            videoAdsPriority = showVideoAdContainer.mPriority;
        }

        float fullPriority = 2147483647;
        AdmobWaterfallAdBaseItem waterfallAdBaseItem = AdmobWaterfallContainerLibrary.getHighPriorityAdItem();
        if (waterfallAdBaseItem != null) {
            fullPriority = waterfallAdBaseItem.getPriority();
        }

        FenvoTorLog.d(TAG, "showRewardedAds! full's priority=" + fullPriority +
                ", video's priority=" + videoAdsPriority);

        // The comparison is strict, so on equal priority the rewarded video wins. For example, a
        // waterfall item at 3.5 against a video ad at 3.5 shows the video.
        if (waterfallAdBaseItem != null && fullPriority < videoAdsPriority) {
            AdmobWaterfallContainerLibrary.showAsVideoAd(waterfallAdBaseItem);
        } else if (isRealRewardedAdLoaded()) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The container is re-selected on the UI thread, because the list may have
                    // changed since the check above.
                    VideoAdContainer curVideoAdContainer = getShowVideoAdContainer();
                    int showIndex = mVideoAdContainerList.indexOf(curVideoAdContainer);
                    RewardedAd rewardVideoAds = curVideoAdContainer != null ? curVideoAdContainer.mRewardVideoAds : null;
                    // Clears any leftover reward flag before a new show, so only a reward from
                    // this show counts.
                    mIsRewardVideoAdsWatched = false;
                    if (rewardVideoAds != null) {
                        try {
                            FenvoTorLog.e(TAG, "showRewardedAds!");
                            // Marking it shown removes it from selection at once, before the SDK
                            // callbacks fire.
                            curVideoAdContainer.mHasShowed = true;
                            mShowedVideoAdIndex = showIndex;
                            mIsShowingAd = true;
                            rewardVideoAds.show(mAppActivity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    FenvoTorLog.d(TAG, "The user earned the Reward.");
                                    mIsRewardVideoAdsWatched = true;
                                }
                            });
                        } catch (Exception exception) {
                            // If show() throws, the container is dropped, the game gets a cancel,
                            // and a new load is requested.
                            exception.printStackTrace();
                            mIsRewardVideoAdsWatched = false;
                            mIsRequestVideoAdsLoad = false;
                            destroyVideoAd(rewardVideoAds);
                            mVideoAdContainerList.remove(curVideoAdContainer);
                            mAppActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdmobLibrary.onRewardedAdCanceled();
                                }
                            });
                            requestRewardedAds();
                            delayResetIsShowingAd();
                        }
                    } else {
                        // With no ad to show, the game gets a cancel and a new load is requested.
                        // The in-flight flag is cleared first so that request is not blocked.
                        mIsRequestVideoAdsLoad = false;
                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AdmobLibrary.onRewardedAdCanceled();
                            }
                        });
                        requestRewardedAds();
                    }
                }
            });
        } else {
            // Same fallback when neither a waterfall item nor a rewarded ad is available.
            mIsRewardVideoAdsWatched = false;
            mIsRequestVideoAdsLoad = false;
            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdmobLibrary.onRewardedAdCanceled();
                }
            });
            requestRewardedAds();
        }
    }

    /**
     * Linear scan for the unshown container with the smallest priority value, where the first one
     * wins ties. It returns null for an empty list or when every container is already shown.
     */
    static private VideoAdContainer getShowVideoAdContainer() {
        VideoAdContainer results = null;
        float minRange = 2147483647;
        for (VideoAdContainer item : mVideoAdContainerList) {
            if (item.mHasShowed == false) {
                if (item.mPriority < minRange) {
                    minRange = item.mPriority;
                    results = item;
                }
            }
        }

        return results;
    }

    /**
     * True from show() until one second after the ad is dismissed or fails to show.
     */
    static public boolean isShowingAd() {
        return mIsShowingAd;
    }
}

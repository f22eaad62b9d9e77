/*
 * Runs an ad waterfall for one container. It parses a config string of typed, prioritised ad unit
 * ids, then requests them one at a time by advancing mWaterfallAdsIndex. Each request creates a
 * full-screen or native item, whose listener sends every result back into the shared onAd...Common
 * handlers. After each request a timer fires requestAd again after 4000 ms, so a slow unit doesn't
 * hold up the chain; a successful load cancels that timer and rewinds the index. Past the last
 * config entry a guarantee full ad with a fixed id is requested. Once every item has answered and
 * nothing showable remains, tryRestartRequestRound clears the items and schedules a new round
 * after a back-off wait, while RoundAdInfo and a Firebase Performance trace time each round.
 */
package cn.garnovex.toolkit.waterfallad;

import android.widget.FrameLayout;

import cn.garnovex.toolkit.AdmobLibrary;
import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.FunctionLibrary;
import cn.garnovex.toolkit.RemoteConfigLibrary;

import com.DordaLio.garnovex.AppActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import p5.q_2;

public class AdmobWaterfallContainer {
    private final boolean mCanShowWaterfallAds = true;
    /**
     * Set by initWaterfallAdsConfig once a config with at least one usable entry, or no config at
     * all, has been read. requestAd does nothing while it is false, so a non-empty config string
     * with no usable entry leaves this container idle.
     */
    private boolean mIsWaterfallAdsConfigInit = false;
    /**
     * Config index of the next request; each request increments it after use. With a non-empty
     * config, any value at or above mWaterfallAdsCount selects the guarantee ad instead of a
     * config entry.
     */
    private int mWaterfallAdsIndex = 0;
    /**
     * Index of the most recently loaded item; resetIndex rewinds from it after a config ad loads.
     */
    private int mWaterfallAdsCurLoadIndex = 0;
    private int mWaterfallAdsCount = 0;
    private FrameLayout mFrameTarget = null;
    private long mLoadAdTime =0;
    private AppActivity mAppActivity = null;
    /**
     * How far resetIndex steps back after a load: the next index is loaded index + 1 - 4, so a
     * load at index 5 makes the next request index 2.
     */
    private int mWaterfallAdsDeltaIndex = 4;
    /**
     * Back-off waits in ms before a new round after guarantee failures. mFailRequestDelayIndex
     * starts at -1, which getFailRequestDelayTime treats like index 0.
     */
    private int[] mFailRequestDelayTimeList = {5000,10000,15000};
    private int mFailRequestDelayIndex = -1;
    /**
     * Parsed config entries in config-string order, each built from an ad type, an ad id and a
     * priority; the list position is the waterfall index used everywhere else.
     */
    private List<q_2<WaterfallAdsType, String, Float>> mWaterfallAdsConfigs = new ArrayList<q_2<WaterfallAdsType, String, Float>>();
    private int mFirstLoadSuccessNotRewardAdIndex = Integer.MAX_VALUE;
    private boolean mEverLoadedNotRewardAdSuccess = false;
    /**
     * Per-container cap: requestAd stops once this many loaded, unshown items are held here.
     */
    private final int mAdCacheMaxNum = 1;
    private WaterfallAdsType mTargetAdType = WaterfallAdsType.Unknown;
    /**
     * initData appends the container index so each container logs under its own tag.
     */
    private String TAG = "WaterfallAd";
    private final String RoundAdTraceKey = "req_round_water_fall_ad";
    /**
     * Wait before the timer requests the next entry when the current one hasn't answered. A
     * no-fill that answers faster than this skips the wait in onAdLoadErrorCommon.
     */
    private final int mRequestAnInterval = 4000; //unit:ms

    /**
     * Fixed ids for the guarantee full ad, set in initData; getGuaranteeAdId picks the second on
     * low-memory devices when it is non-empty.
     */
    private String mFirstFullId = "";
    private String mSecondFullId = "";

    /**
     * Single pending request timer. startAdsTimer cancels any previous one, and a fired task that
     * no longer matches this field is ignored.
     */
    private Timer mAdsTimer = null;
    /**
     * While set, non-forced requestAd calls return early. Forced ones (the timer after each
     * request, the quick no-fill skip, tryRequestNormalAds) still proceed.
     */
    private boolean mIsPaused = false;
    /**
     * Items created in the current round, in request order, including ones still pending or
     * failed; cleanInvalidList, destroyAdItemList and the isAllAds... checks all walk this list.
     */
    private List<AdmobWaterfallAdBaseItem> mAdItemList = new ArrayList<>();
    /**
     * Priority given to the guarantee item. Show selection takes the lowest value, so any loaded
     * config ad with a priority below 13 is shown before it.
     */
    private final float mGuaranteeAdPriority = 13;
    /**
     * Index given to the guarantee item. Being negative it can't match a config index, which lets
     * isAllAdsHaveRequest(true) find it and keeps it out of the persisted success index.
     */
    private final int mGuaranteeAdIndex = -10;
    /**
     * Together with mReqAdRoundTrace and mReqAdRoundTime, this describes the running round: all
     * are set in requestAd and cleared when a config ad loads or the round fails.
     */
    private boolean mIsAdRequestRoundBegin = false;
    private Trace mReqAdRoundTrace = null;
    private long mReqAdRoundTime = 0;
    /**
     * Set when the guarantee ad loads; tryRestartRequestRound reads and clears it to start the
     * next round near the end of the list.
     */
    private boolean mIsGuaranteeAdRequestSuccess = false;
    /**
     * True when the last guarantee failure was a no-fill; tryRestartRequestRound then restarts
     * with no delay instead of the back-off wait.
     */
    private boolean mIsGuaranteeAdNoFill = false;
    /**
     * Persisted key for the lowest config index that ever loaded; initData suffixes the container
     * index so containers don't share it.
     */
    private String mLocalAdSuccessIndexKey = "local_ad_success_index";
    private int mLocalAdSuccessIndex = -1;
    /**
     * On low-memory devices a round starts no lower than this index, after which it is clamped to
     * the last config entry.
     */
    private final int mLowMemoryDeviceInitAdIndex = 10;
    /**
     * Start index computed in initWaterfallAdsConfig and reused when a round restarts after the
     * guarantee ad failed.
     */
    private int mInitAdIndex = 0;
    /**
     * Timing log for the current round; null outside a round, and the per-item writes check it
     * first.
     */
    private RoundAdInfo mRoundAdInfo = null;
    private String mRemoteConfigKey = "";
    private String mLocalConfigStr = "";
    private int mContainerIndex = 0;

    public enum WaterfallAdsType{
        Unknown,
        FullAd,
        NativeAd,
        RewardAd
    }

    /**
     * Must run before requestAd, which returns while mAppActivity is null or the config isn't
     * initialised. Parsing comes last so TAG and the persisted key already carry the container
     * index when initWaterfallAdsConfig logs and reads them.
     */
    public void initData(AppActivity appActivity, FrameLayout frame, final int containerIndex, String remoteConfigKey, String localConfigStr){
        mFirstFullId = "ca-app-pub-0000000000000000/0000000000";
        mSecondFullId = "ca-app-pub-0000000000000000/1111111111";
        mAppActivity =appActivity;
        mFrameTarget = frame;
        mRemoteConfigKey = remoteConfigKey;
        mLocalConfigStr = localConfigStr;
        mContainerIndex = containerIndex;
        TAG = TAG + mContainerIndex;
        mLocalAdSuccessIndexKey = mLocalAdSuccessIndexKey + mContainerIndex;
        FenvoTorLog.i(TAG,"mLocalAdSuccessIndexKey=" + mLocalAdSuccessIndexKey);
        FenvoTorLog.i(TAG,"mContainerIndex=" + mContainerIndex);
        initWaterfallAdsConfig();
    }

    /**
     * Destroys items that have answered and either failed to load or finished showing. Items still
     * pending, or loaded but not fully shown, are kept.
     */
    private void cleanInvalidList(){
        FenvoTorLog.d(TAG,"cleanInvalidList");
        List<AdmobWaterfallAdBaseItem> filterList = new ArrayList<>();
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            if(item.hasResponse() &&
                    (!item.isAdLoaded() ||
                            item.hasShowCompleted())){
                item.destroy();

            }else{
                filterList.add(item);
            }
        }
        mAdItemList = filterList;
    }

    /**
     * Destroys every item and empties the list; used when a round restarts and in onDestroy.
     */
    private void destroyAdItemList(){
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            item.destroy();
        }
        mAdItemList.clear();
    }

    /**
     * Appends the end time and result to the round record whose first element equals index,
     * turning [index, priority, start] into [index, priority, start, end, isSuccess]. The loop
     * doesn't break, so with duplicate indexes the last record wins.
     */
    private void fillAdInfoWithAdLoadFinish(int index, boolean isSuccess) throws Exception {
        FenvoTorLog.d(TAG,"fillAdInfoWithAdLoadFinish index=" + index + ", isSuccess=" + isSuccess);
        if(mRoundAdInfo == null){
            FenvoTorLog.d(TAG,"fillAdInfoWithAdLoadFinish mRoundAdInfo is null");
            return;
        }
        List<Object> infoList = new ArrayList<>();
        for(int i = 0; i< mRoundAdInfo.mAdInfoList.size(); i++){
            if((int)mRoundAdInfo.mAdInfoList.get(i).get(0) == index){
                infoList = mRoundAdInfo.mAdInfoList.get(i);
            }
        }

        // Throws when no record matches; every caller catches and logs the exception.
        if(infoList.size() == 0){
            FenvoTorLog.e(TAG,"fillAdInfoWithAdLoadFinish error mRoundAdInfo=" + mRoundAdInfo + " index=" + index);
            Exception ex = new Exception("fillAdInfoWithAdLoadFinish fail");
            FenvoTorLog.e(TAG,"ex=" + ex.getMessage());
            throw ex;
        }
        long endTime = new Date().getTime();
        infoList.add(endTime);
        infoList.add(isSuccess);
    }

    /**
     * Starts a record [index, priority, startTime] for a config entry. The index must be a valid
     * config index and mRoundAdInfo non-null, which requestAd checks before calling.
     */
    private void fillAdInfoWithAdLoadStart(int index){
        FenvoTorLog.d(TAG,"fillAdInfoWithAdLoadStart index=" + index);
        float priority = mWaterfallAdsConfigs.get(index).d();
        long startTime = new Date().getTime();
        List<Object> infoList = new ArrayList<>();
        infoList.add(index);
        infoList.add(priority);
        infoList.add(startTime);
        mRoundAdInfo.mAdInfoList.add(infoList);
    }

    /**
     * Replaces any previous round log with a fresh one stamped with the current time.
     */
    private void fillAdInfoWithAdRoundStart(){
        FenvoTorLog.d(TAG,"fillAdInfoWithAdRoundStart");
        initRoundAdInfo();
        long startTime = new Date().getTime();
        mRoundAdInfo.mStartTime = startTime;
        mRoundAdInfo.mEndTime = 0;
        mRoundAdInfo.mAdInfoList.clear();
    }

    /**
     * Prints the round log and clears mRoundAdInfo, so later per-item writes in the same round are
     * skipped. Callers wrap it in try/catch because mRoundAdInfo may already be null by then.
     */
    private void fillAdInfoWithRoundAdFinish(){
        FenvoTorLog.d(TAG,"fillAdInfoWithRoundAdFinish");
        long endTime = new Date().getTime();
        mRoundAdInfo.mEndTime = endTime;
        FenvoTorLog.d(TAG,"------------RoundAdInfo------------");
        FenvoTorLog.d(TAG,"-----[" + mRoundAdInfo.mStartTime + "-" + mRoundAdInfo.mEndTime + "]" + ", costTime=" + (mRoundAdInfo.mEndTime - mRoundAdInfo.mStartTime)/1000.0f);
        for(int i = 0; i< mRoundAdInfo.mAdInfoList.size(); i++){
            List<Object> dataList = mRoundAdInfo.mAdInfoList.get(i);
            // Records with more than three elements carry an end time and a result; for example, a
            // start of 1000 and an end of 3500 print costTime=2.5.
            if(dataList.size() > 3){
                FenvoTorLog.d(TAG,"-----" + i + ". index=" + dataList.get(0) + ", priority=" + dataList.get(1) + ", [" + dataList.get(2) + "-" + dataList.get(3) + "], costTime=" + (float)((long)dataList.get(3) - (long)dataList.get(2))/1000.0f
                        + ", isSuccess=" + dataList.get(4));
            }else{
                FenvoTorLog.d(TAG,"-----" + i + ". index=" + dataList.get(0) + ", priority=" + dataList.get(1) + ", [" + dataList.get(2) + "-" + "?], not Finish");
            }
        }
        FenvoTorLog.d(TAG,"-----------------------------------");
        mRoundAdInfo = null;
    }

    /**
     * Maps the back-off index to a wait: -1 or 0 give 5000 ms, 1 gives 10000 and 2 gives 15000;
     * any other index also falls back to 5000.
     */
    private int getFailRequestDelayTime(){
        if(mFailRequestDelayIndex >= 0 && mFailRequestDelayIndex < mFailRequestDelayTimeList.length){
            return mFailRequestDelayTimeList[mFailRequestDelayIndex];
        }
        return mFailRequestDelayTimeList[0];
    }

    /**
     * Acts only while a round trace runs: it marks the trace failed, stops it and clears the round
     * flag, so the next non-guarantee requestAd opens a new round.
     */
    private void handleReqAdRoundTraceFail(String adTypeStr){
        if(mReqAdRoundTrace != null){
            mReqAdRoundTrace.putAttribute("state", "fail");
            mReqAdRoundTrace.stop();
            mReqAdRoundTrace = null;
            mIsAdRequestRoundBegin = false;
            long currentTime = new Date().getTime();
            long costTime = currentTime - mReqAdRoundTime;
            FenvoTorLog.i(TAG, adTypeStr + " onAdLoadError round fail costTime=" + costTime/1000.0f);
        }
    }

    private void initRoundAdInfo(){
        mRoundAdInfo = new RoundAdInfo();
        mRoundAdInfo.mStartTime = 0;
        mRoundAdInfo.mEndTime =0;
        mRoundAdInfo.mAdInfoList = new ArrayList<List<Object>>();
    }

    /**
     * The no-argument forms leave the guarantee item out and judge only the config entries.
     */
    private boolean isAllAdsHaveRequest(){
        return isAllAdsHaveRequest(false);
    }

    private boolean isAllAdsHaveResponse(){
        return isAllAdsHaveResponse(false);
    }

    private boolean isAllAdsLoadInvalid(){
        return isAllAdsLoadInvalid(false);
    }

    /**
     * Game-side callbacks are posted to the GL thread. The item is destroyed, and the library-wide
     * cleanup, restart check and after-show hook run, on the calling thread.
     */
    private void onAdDismissCommon(AdmobWaterfallAdBaseItem item){
        AdmobLibrary.setIsDisplayNativeAd(false);
        final int index = item.getIndex();
        final String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdDismiss index=" + index);
        if (mAppActivity != null)
            mAppActivity.runOnGLThread(new Runnable() {
                public void run() {
                    if(adTypeStr.equals("nativeAd")){
                        onBeforeNativeAdHide();
                    }
                    onAdClosed();
                    //display rewarded ad and advertisement incentive
                    if (item.IsShowAsRewardAd()) {
                        // Only items marked by showAsVideoAd grant the reward on dismiss.
                        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdDismiss show as reward ad");
                        AdmobLibrary.onRewardedAdViewed();
                    }
                }
            });
        item.destroy();
        AdmobWaterfallContainerLibrary.cleanAdItem();
        AdmobWaterfallContainerLibrary.tryRestartRequestRound();
        AdmobWaterfallContainerLibrary.afterShowAd();
    }

    /**
     * Handles a failed load. It logs the failure in the round record and closes the round if
     * nothing showable is left among the config items. It then either skips straight to the next
     * entry or checks for a restart.
     */
    private void onAdLoadErrorCommon(LoadAdError loadAdError, AdmobWaterfallAdBaseItem item, long costTime){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.e(TAG , "container " + adTypeStr + " onAdLoadError index=" + index + ", costTime=" + costTime/1000.0f);
        if(!item.isGuaranteeAd() && mRoundAdInfo != null) {
            try {
                fillAdInfoWithAdLoadFinish(index, false);
            } catch (Exception ex) {
                ex.printStackTrace();
                FenvoTorLog.e(TAG, "onAdLoadErrorCommon fillAdInfoWithAdLoadFinish ex=" + ex.getMessage());
            }
        }
        //handle reqAdRound
        if(isAllAdsLoadInvalid() && !item.isGuaranteeAd()) {
            // Reached when every config entry has been requested and answered and none is left
            // loaded and unshown.
            try {
                fillAdInfoWithRoundAdFinish();
            } catch (Exception ex) {
                ex.printStackTrace();
                FenvoTorLog.e(TAG, "onAdLoadErrorCommon fillAdInfoWithRoundAdFinish ex=" + ex.getMessage());
            }
            handleReqAdRoundTraceFail(adTypeStr);
        }
        //a quick no fill moves on to the next ad at once
        if(!item.isGuaranteeAd() && loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL && costTime < mRequestAnInterval && FunctionLibrary.isNetworkConnected() && !isAllAdsHaveRequest()){
            // Example: index 2 of 6 answers no-fill after 1200 ms with the network up. The pending
            // 4000 ms timer is cancelled and index 3 is requested at once, forced past pause.
            // Slower failures leave the advance to that timer.
            endAdsTimer();
            requestAd(true);
        }else{
            //guarantee ad
            if(item.isGuaranteeAd()){
                // A guarantee no-fill makes the next round start with no delay; any other
                // guarantee error moves the back-off one step longer.
                mIsGuaranteeAdNoFill = loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL;
                if(!mIsGuaranteeAdNoFill){
                    increaseFailRequestDelayIndex();
                }
            }
            // The restart happens only once the guarantee item has answered too and nothing
            // showable remains.
            AdmobWaterfallContainerLibrary.tryRestartRequestRound();
        }
    }

    /**
     * Handles a successful load: it registers the item with the library, updates the persisted
     * best index, cancels the pending timer and closes the round.
     */
    private void onAdLoadedCommon(AdmobWaterfallAdBaseItem item, long costTime){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdLoaded index=" + index + ", costTime=" + costTime/1000.0f);
        AdmobWaterfallContainerLibrary.addAdItem(item);
        mWaterfallAdsCurLoadIndex = index;
        if(index >= 0){
            // Keeps the lowest configured index that has ever loaded, persisted per container,
            // with -1 standing for none recorded. The guarantee item's negative index is never
            // stored.
            final boolean isEnoughHasIndex = index < mLocalAdSuccessIndex && mLocalAdSuccessIndex >= 0;
            final boolean isBeginHasIndex = mLocalAdSuccessIndex < 0;
            // Example: with 5 stored, a load at index 3 stores 3, while a load at index 7 leaves
            // 5. With -1 stored, a load at index 7 stores 7.
            if(isEnoughHasIndex || isBeginHasIndex){
                mLocalAdSuccessIndex = index;
                FunctionLibrary.setIntegerForKey(mLocalAdSuccessIndexKey, index);
            }
        }
        // Cancelling the timer halts the waterfall here. requestAd then returns at the
        // per-container cap of one until this ad is used.
        endAdsTimer();
        if(item.isGuaranteeAd()){
            // A guarantee success resets the back-off and flags the next round to start near the
            // list end; the index is not rewound here.
            resetFailRequestDelayIndex();
            mIsGuaranteeAdRequestSuccess = true;
        }else{
            // Rewinds so the next requests retry entries just above the one that loaded.
            resetIndex();
            //handle reqAdRound
            if(mReqAdRoundTrace != null) {
                mReqAdRoundTrace.putAttribute("state", "success");
                mReqAdRoundTrace.stop();
                mReqAdRoundTrace = null;
                mIsAdRequestRoundBegin = false;
                long currentTime = new Date().getTime();
                long costTimeRound = currentTime - mReqAdRoundTime;
                FenvoTorLog.i(TAG, adTypeStr + " onAdLoaded round success costTime=" + costTimeRound/1000.0f);
            }
        }

        // Records the success and closes the round log; mRoundAdInfo is null afterwards.
        if(!item.isGuaranteeAd() && mRoundAdInfo != null) {
            try {
                fillAdInfoWithAdLoadFinish(index, true);
                fillAdInfoWithRoundAdFinish();
                FenvoTorLog.e(TAG, "loaded ad");
            } catch (Exception ex) {
                ex.printStackTrace();
                FenvoTorLog.e(TAG, "onAdLoadedCommon ex=" + ex.getMessage());
            }
        }
    }

    /**
     * On display it cancels the timer, drops answered items that failed or finished showing, and
     * notifies native display on the GL thread. It then lets the library refill the caches.
     */
    private void onAdShowCommon(AdmobWaterfallAdBaseItem item){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdShow index=" + index);
        endAdsTimer();
        //is show ad, clean old process state
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdShow isAllAdsHaveResponse=" + isAllAdsHaveResponse());
        cleanInvalidList();
        if(adTypeStr.equals("nativeAd")){
            if (mAppActivity != null)
                mAppActivity.runOnGLThread(new Runnable() {
                    public void run() {
                        onNativeAdShow();
                    }
                });
        }
        AdmobWaterfallContainerLibrary.tryRequestNormalAds();
    }

    /**
     * A failed show still reports the ad as closed on the GL thread, then runs the same library
     * cleanup, restart check and after-show hook as a dismiss.
     */
    private void onAdShowFailCommon(AdError adError, AdmobWaterfallAdBaseItem item){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdShowFail index=" + index);
        if (mAppActivity != null)
            mAppActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onAdClosed();
                }
            });
        AdmobWaterfallContainerLibrary.cleanAdItem();
        AdmobWaterfallContainerLibrary.tryRestartRequestRound();
        AdmobWaterfallContainerLibrary.afterShowAd();
    }

    /**
     * Does the same bookkeeping as onAdLoadErrorCommon without the quick skip. Unlike there, the
     * round check also runs for a guarantee item, and a guarantee try-failure always lengthens the
     * back-off and clears the no-fill flag.
     */
    private void onAdTryLoadErrorCommon(AdmobWaterfallAdBaseItem item){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdTryLoadError index=" + index);
        if(!item.isGuaranteeAd() && mRoundAdInfo != null) {
            try {
                fillAdInfoWithAdLoadFinish(index, false);
            } catch (Exception ex) {
                ex.printStackTrace();
                FenvoTorLog.e(TAG, "onAdTryLoadErrorCommon fillAdInfoWithAdLoadFinish ex=" + ex.getMessage());
            }
        }
        //handle reqAdRound
        if(isAllAdsLoadInvalid()) {
            try {
                fillAdInfoWithRoundAdFinish();
            } catch (Exception ex) {
                ex.printStackTrace();
                FenvoTorLog.e(TAG, "onAdTryLoadErrorCommon fillAdInfoWithRoundAdFinish ex=" + ex.getMessage());
            }
            handleReqAdRoundTraceFail(adTypeStr);
        }
        if(item.isGuaranteeAd()){
            mIsGuaranteeAdNoFill = false;
            increaseFailRequestDelayIndex();
        }
        AdmobWaterfallContainerLibrary.tryRestartRequestRound();
    }

    /**
     * Handled like onAdShowFailCommon: a close report on the GL thread followed by the library
     * cleanup.
     */
    private void onAdTryShowFailCommon(AdmobWaterfallAdBaseItem item){
        int index = item.getIndex();
        String adTypeStr = item.getAdTypeStr();
        FenvoTorLog.i(TAG, "container " + adTypeStr + " onAdTryShowFail index=" + index);
        if (mAppActivity != null)
            mAppActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onAdClosed();
                }
            });
        AdmobWaterfallContainerLibrary.cleanAdItem();
        AdmobWaterfallContainerLibrary.tryRestartRequestRound();
        AdmobWaterfallContainerLibrary.afterShowAd();
    }

    /**
     * Returns the loaded, unshown item with the lowest priority value, or null if there is none.
     * For example, with priorities 3, 1 and 13 the item with 1 is returned; ties keep the earlier
     * item because the comparison is strict.
     */
    public AdmobWaterfallAdBaseItem getHighPriorityAdItem(){
        float priority = (float)Integer.MAX_VALUE;
        AdmobWaterfallAdBaseItem result = null;
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            if(item.isAdLoaded() && !item.hasShowed() && item.getPriority() < priority){
                priority = item.getPriority();
                result = item;
            }
        }
        return result;
    }

    public void doShowAd(){

        if(mAppActivity == null){
            return;
        }
        FenvoTorLog.i(TAG, "doShowAd");
        AdmobWaterfallAdBaseItem item = null;
        //pick the loaded, unshown ad with the lowest priority value
        float bestPriority = (float)Integer.MAX_VALUE;
        for(AdmobWaterfallAdBaseItem node: mAdItemList){
            // The strict comparison keeps the earliest item on equal priority; if nothing
            // qualifies, the method just returns without showing.
            if(node.isAdLoaded() && !node.hasShowed() && node.getPriority() < bestPriority){
                bestPriority = node.getPriority();
                item = node;
            }
        }

        if (item != null) {
            item.doShowAd();
            if(item.getAdTypeStr().equals("nativeAd")){
                // The native display flag is cleared again in onAdDismissCommon.
                AdmobLibrary.setIsDisplayNativeAd(true);
            }
        }
    }

    /**
     * Does nothing when no timer is pending.
     */
    public void endAdsTimer(){
        if(mAdsTimer != null){
            mAdsTimer.cancel();
            mAdsTimer = null;
        }
    }

    /**
     * Counts loaded items not yet shown; isAdLoaded and the per-container cap in requestAd rely on
     * this count.
     */
    public int getCanShowAdCount(){
        int adCount = 0;
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            if(item.isAdLoaded() && !item.hasShowed()){
                adCount++;
            }
        }
        return adCount;
    }

    public String getGuaranteeAdId(){
        if(AdmobWaterfallContainerLibrary.isLowMemoryDevice() && !mSecondFullId.isEmpty()){
            return mSecondFullId;
        }
        return mFirstFullId;
    }

    /**
     * Reads the remote config string and falls back to the local one when it is empty or "0". It
     * then rebuilds mWaterfallAdsConfigs and the start index from it.
     */
    public void initWaterfallAdsConfig(){
        /*
        * config entries are separated by ';', each as type-priority-adId,
        * the ad id starts at the first 'c' of the entry
        *
        * ad type (0:native ad, 1:inter ad, 2:reward ad, not added)
        * */
        String rcStr = RemoteConfigLibrary.getString(mRemoteConfigKey);

        FenvoTorLog.i(TAG,"initWaterfallAdsConfig RemoteConfig rcStr=" + rcStr);
        if(rcStr.equals("") || rcStr.equals("0")){
            rcStr = mLocalConfigStr;
        }
        FenvoTorLog.i(TAG, "initWaterfallAdsConfig rcStr=" + rcStr);
        mWaterfallAdsConfigs.clear();
        if(!rcStr.equals("") && !rcStr.equals("0")) {
            String[] items = rcStr.split(";");
            int itemsLength = items.length;
            for (int i = 0; i < itemsLength; i++) {
                String itemStr = items[i];
                if(itemStr.length() < 3){
                    continue;
                }
                if(itemStr.length() >= 3){
                    // Example entry "0-3-cXYZ": 'c' is at position 4, so the text before its
                    // separator is "0-3". The priority 3.0 comes from the second dash-separated
                    // part, the id is "cXYZ", and the first character selects the type.
                    int adIdIndex = itemStr.indexOf('c');
                    if(adIdIndex < 0){
                        continue;
                    }
                    String priorityStr = itemStr.substring(0, adIdIndex-1);
                    String[] priorityList = priorityStr.split("-");
                    if(priorityList.length < 2){
                        continue;
                    }
                    float priority = Float.valueOf(priorityList[1]);
                    String adId = itemStr.substring(adIdIndex);
                    String typeStr = itemStr.substring(0, 1);
                    switch (typeStr) {
                        case "0":
                            q_2<WaterfallAdsType, String, Float> config0 = new q_2<WaterfallAdsType, String, Float>(WaterfallAdsType.NativeAd, adId, priority);
                            FenvoTorLog.i(TAG,"initWaterfallAdsConfig 0 item=" + config0.toString());
                            mWaterfallAdsConfigs.add(config0);
                            break;
                        case "1":
                            q_2<WaterfallAdsType, String, Float> config1 = new q_2<WaterfallAdsType, String, Float>(WaterfallAdsType.FullAd, adId, priority);
                            FenvoTorLog.i(TAG,"initWaterfallAdsConfig 1 item=" + config1.toString());
                            mWaterfallAdsConfigs.add(config1);
                            break;
                        case "2":
                            q_2<WaterfallAdsType, String, Float> config2 = new q_2<WaterfallAdsType, String, Float>(WaterfallAdsType.RewardAd, adId, priority);
                            FenvoTorLog.i(TAG,"initWaterfallAdsConfig 2 item=" + config2.toString());
                            break;
                        default:
                            break;
                    }
                }
            }


            // Entries that fail any check are skipped; if none survive, the init flag is left as
            // it was.
            if(mWaterfallAdsConfigs.size() > 0){
                mIsWaterfallAdsConfigInit = true;
                mWaterfallAdsCurLoadIndex = 0;
                mWaterfallAdsCount = mWaterfallAdsConfigs.size();
                FenvoTorLog.i(TAG,"initWaterfallAdsConfig mWaterfallAdsCount=" + mWaterfallAdsCount);
                // A missing key yields -1, meaning no config ad has loaded before.
                mLocalAdSuccessIndex = FunctionLibrary.getIntegerForKey(mLocalAdSuccessIndexKey, -1);
            	FenvoTorLog.i(TAG,"initWaterfallAdsConfig mLocalAdSuccessIndex=" + mLocalAdSuccessIndex);

                int deltaIndex = 3;
                // Example: a stored 5 gives a start at 2, and a stored -1 gives -4, clamped to 0.
                // On a low-memory device with 8 entries, max(…, 10) and then the clamp give 7.
                int initAdIndex = mLocalAdSuccessIndex - deltaIndex;
                if(AdmobWaterfallContainerLibrary.isLowMemoryDevice()){
                    initAdIndex = Math.max(initAdIndex, mLowMemoryDeviceInitAdIndex);
                    FenvoTorLog.i(TAG,"initWaterfallAdsConfig isLowMemoryDevice mLowMemoryDeviceInitAdIndex=" + mLowMemoryDeviceInitAdIndex);
                }
                mInitAdIndex = Math.max(0, Math.min(mWaterfallAdsCount - 1, initAdIndex));
                FenvoTorLog.i(TAG,"initWaterfallAdsConfig mInitAdIndex=" + mInitAdIndex);
                mWaterfallAdsIndex = mInitAdIndex;
                FenvoTorLog.i(TAG,"initWaterfallAdsConfig mWaterfallAdsIndex=" + mWaterfallAdsIndex);

            }
        }else{
            // With no config at all the container counts as initialised, but isGuaranteeAd needs a
            // non-empty list, so getCurAdType reports Unknown.
            mIsWaterfallAdsConfigInit = true;
            mWaterfallAdsIndex = 0;
            mWaterfallAdsCurLoadIndex = 0;
            mWaterfallAdsCount = 0;
            FenvoTorLog.i(TAG,"initWaterfallAdsConfig mWaterfallAdsCount=" + mWaterfallAdsCount);
        }
    }

    public boolean isGuaranteeAd(){
        return isGuaranteeAd(mWaterfallAdsIndex);
    }

    /**
     * Example with 6 entries: indexes 0 to 5 are config ads, and 6 or above mean the guarantee ad.
     */
    public boolean isGuaranteeAd(int targetIndex){
        return (mWaterfallAdsCount > 0 && targetIndex >= mWaterfallAdsCount);
    }

    /**
     * Builds a full-screen item for the current index and adds it to the round list before
     * starting its request, so the completeness checks see it while pending. It then advances the
     * index and arms a forced 4000 ms timer that requests the next entry unless a load or show
     * cancels it first.
     */
    public void requestFullAds(){
        final AdmobWaterfallFullAdItem item = new AdmobWaterfallFullAdItem();
        boolean isGuaranteeAd = isGuaranteeAd();
        final String adId;
        final int itemIndex;
        float itemPriority;
        if(isGuaranteeAd){
            adId = getGuaranteeAdId();
            itemIndex = mGuaranteeAdIndex;
            itemPriority = mGuaranteeAdPriority;
        }else {
            itemIndex = mWaterfallAdsIndex;
            itemPriority = mWaterfallAdsConfigs.get(itemIndex).d();
            adId = mWaterfallAdsConfigs.get(itemIndex).c();
        }
        // Every callback goes to the shared handlers, so full-screen and native items follow the
        // same flow.
        AdmobWaterfallAdListener adListener = new AdmobWaterfallAdListener() {

            @Override
            public void onAdLoaded(AdmobWaterfallAdBaseItem adItem, long costTime){
                onAdLoadedCommon(adItem, costTime);
            }

            @Override
            public void onAdLoadError(LoadAdError loadAdError, AdmobWaterfallAdBaseItem adItem, long costTime){
                onAdLoadErrorCommon(loadAdError, adItem, costTime);
            }

            @Override
            public void onAdTryLoadError(AdmobWaterfallAdBaseItem adItem){
                onAdTryLoadErrorCommon(adItem);
            }

            @Override
            public void onAdShow(AdmobWaterfallAdBaseItem adItem){
                onAdShowCommon(adItem);
            }

            @Override
            public void onAdShowFail(AdError adError, AdmobWaterfallAdBaseItem adItem){
                onAdShowFailCommon(adError, adItem);
            }

            @Override
            public void onAdDismiss(AdmobWaterfallAdBaseItem adItem){
                onAdDismissCommon(adItem);
            }

            @Override
            public void onAdTryShowFail(AdmobWaterfallAdBaseItem adItem){
                onAdTryShowFailCommon(adItem);
            }
        };
        item.initData(mAppActivity, isGuaranteeAd, itemIndex, itemPriority, adId, adListener, mContainerIndex);
        mAdItemList.add(item);
        item.requestAd();
        mWaterfallAdsIndex++;
        startAdsTimer(mRequestAnInterval);
    }

    /**
     * Same as requestFullAds except for the item type and the target frame passed to it.
     */
    public void requestNativeAds(){
        final AdmobWaterfallNativeAdItem item = new AdmobWaterfallNativeAdItem();
        boolean isGuaranteeAd = isGuaranteeAd();
        final String adId;
        final int itemIndex;
        float itemPriority;
        if(isGuaranteeAd){
            adId = getGuaranteeAdId();
            itemIndex = mGuaranteeAdIndex;
            itemPriority = mGuaranteeAdPriority;
        }else {
            itemIndex = mWaterfallAdsIndex;
            itemPriority = mWaterfallAdsConfigs.get(itemIndex).d();
            adId = mWaterfallAdsConfigs.get(itemIndex).c();
        }
        AdmobWaterfallAdListener adListener = new AdmobWaterfallAdListener() {

            @Override
            public void onAdLoaded(AdmobWaterfallAdBaseItem adItem, long costTime){
                onAdLoadedCommon(adItem, costTime);
            }

            @Override
            public void onAdLoadError(LoadAdError loadAdError, AdmobWaterfallAdBaseItem adItem, long costTime){
                onAdLoadErrorCommon(loadAdError, adItem, costTime);
            }

            @Override
            public void onAdTryLoadError(AdmobWaterfallAdBaseItem adItem){
                onAdTryLoadErrorCommon(adItem);
            }

            @Override
            public void onAdShow(AdmobWaterfallAdBaseItem adItem){
                onAdShowCommon(adItem);
            }

            @Override
            public void onAdShowFail(AdError adError, AdmobWaterfallAdBaseItem adItem){
                onAdShowFailCommon(adError, adItem);
            }

            @Override
            public void onAdDismiss(AdmobWaterfallAdBaseItem adItem){
                onAdDismissCommon(adItem);
            }

            @Override
            public void onAdTryShowFail(AdmobWaterfallAdBaseItem adItem){
                onAdTryShowFailCommon(adItem);
            }
        };
        item.initData(mAppActivity, isGuaranteeAd, itemIndex, itemPriority, adId, mFrameTarget, adListener, mContainerIndex);
        mAdItemList.add(item);
        item.requestAd();
        mWaterfallAdsIndex++;
        startAdsTimer(mRequestAnInterval);
    }

    /**
     * Example: after a load at index 7 the next request is index 4; loads at indexes 0 to 3 give
     * 0.
     */
    public void resetIndex(){
        mWaterfallAdsIndex = mWaterfallAdsCurLoadIndex + 1 - mWaterfallAdsDeltaIndex;
        mWaterfallAdsIndex = Math.max(0, mWaterfallAdsIndex);
    }

    /**
     * Ignores items from other containers and items not loaded or already shown; the flag makes
     * onAdDismissCommon grant the reward.
     */
    public void showAsVideoAd(AdmobWaterfallAdBaseItem item){
        if(!mAdItemList.contains(item)){
            return;
        }
        if(!item.isAdLoaded() || item.hasShowed()){
            return;
        }
        item.setIsShowAsRewardAd(true);
        item.doShowAd();
    }

    /**
     * Forced by default, so a paused container's waterfall keeps advancing.
     */
    public void startAdsTimer(int delay ){
        startAdsTimer(delay, true);
    }

    /**
     * An in-range config index gives its type, and an index past the end of a non-empty config
     * gives the guarantee type. Otherwise the result is Unknown, and requestAd then starts no
     * item.
     */
    public WaterfallAdsType getCurAdType(){
        WaterfallAdsType waType;
        if(mIsWaterfallAdsConfigInit && mWaterfallAdsIndex < mWaterfallAdsCount && mWaterfallAdsIndex >= 0){
            waType = mWaterfallAdsConfigs.get(mWaterfallAdsIndex).b();
        }else{
            if(isGuaranteeAd()){
                waType = getGuaranteeAdType();
            }else{
                waType = WaterfallAdsType.Unknown;
                FenvoTorLog.i(TAG,"getCurAdType type=" + waType);
                FenvoTorLog.i(TAG, "cur type is Unknown, water fall ad will stop");
            }
        }
        return waType;
    }

    public WaterfallAdsType getGuaranteeAdType(){
        return WaterfallAdsType.FullAd;
    }

    /**
     * Runs only while config entries remain, so the guarantee ad isn't requested this way; the
     * request is forced past pause.
     */
    public void tryRequestNormalAds(){
        if(mWaterfallAdsIndex < mWaterfallAdsCount){
            requestAd(true);
        }
    }

    public void tryRestartRequestRound() {
        // Needs every item, the guarantee one included, to have answered with nothing left loaded
        // and unshown.
        if (isAllAdsLoadInvalid(true)) {
            if (mIsGuaranteeAdRequestSuccess) {
                // After a guarantee load the next round begins 3 entries before the last, for
                // example index 6 with 10 entries; after a guarantee failure it begins at
                // mInitAdIndex.
                int deltaIndex = 3;
                mWaterfallAdsIndex = mWaterfallAdsCount - 1 - deltaIndex;
                mWaterfallAdsIndex = Math.max(0, mWaterfallAdsIndex);
                FenvoTorLog.e(TAG, "restart request, guaranteeAd loaded success, index=" + mWaterfallAdsIndex);
                mIsGuaranteeAdRequestSuccess = false;
            } else {
                mWaterfallAdsIndex = mInitAdIndex;
                FenvoTorLog.e(TAG, "restart request, guaranteeAd loaded fail, index=" + mWaterfallAdsIndex);
            }
            // Items are destroyed before the timer is armed, so the next round starts from an
            // empty list.
            destroyAdItemList();
            int delayTime = getFailRequestDelayTime();
            // Not forced, so a paused container skips the request when this timer fires.
            startAdsTimer(mIsGuaranteeAdNoFill?0:delayTime, false);
        }
    }

    public boolean hasConfigInit(){
        return mIsWaterfallAdsConfigInit;
    }

    /**
     * Detects the end of the list by looking for the last config index, or the guarantee index -10
     * when containGuarantee is set, among the items rather than by counting. For example, with 5
     * entries and false it looks for index 4; an empty list gives false.
     */
    private boolean isAllAdsHaveRequest(boolean containGuarantee){
        int adItemNum = containGuarantee?mWaterfallAdsCount+1:mWaterfallAdsCount;
        int guaranteeAdIndex = mGuaranteeAdIndex;
        int targetIndex = containGuarantee?guaranteeAdIndex:adItemNum-1;
        boolean res = false;
        String printStr = "isAllAdsHaveRequest containGuarantee=" + containGuarantee + ", index=[";
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
                printStr = printStr + item.getIndex() + ",";
                if(item.getIndex() == targetIndex){
                    res = true;
                    break;
                }
        }
        printStr = printStr + "]";
        printStr = printStr + ", res=" + res;
        FenvoTorLog.d(TAG, printStr);
        return res;
    }

    /**
     * True once the end has been reached and every considered item has answered.
     */
    private boolean isAllAdsHaveResponse(boolean containGuarantee){
        if(!isAllAdsHaveRequest(containGuarantee)){
            return false;
        }
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            if(!containGuarantee && item.isGuaranteeAd()){
                continue;
            }
            if(!item.hasResponse()){
                return false;
            }
        }
        return true;
    }

    /**
     * Beyond that, true only when every loaded considered item has finished showing, so nothing is
     * left to show.
     */
    private boolean isAllAdsLoadInvalid(boolean containGuarantee){

        if(!isAllAdsHaveResponse(containGuarantee)){
            return false;
        }
        for(AdmobWaterfallAdBaseItem item: mAdItemList){
            if(!containGuarantee && item.isGuaranteeAd()){
                continue;
            }
            if(!item.isAdLoaded()){
                continue;
            }

            if(!item.hasShowCompleted()){
                return false;
            }
        }
        return true;
    }

    public boolean isAdLoaded(){
        int loadAdCount = getCanShowAdCount();
        return (loadAdCount > 0);
    }

    /**
     * These forward to AdmobLibrary; the shared handlers call them on the GL thread.
     */
    public void onAdClosed(){
        AdmobLibrary.onInterstitialClosed();
    }

    public void onBeforeNativeAdHide(){
        AdmobLibrary.onBeforeNativeAdHide();
    }

    public void onNativeAdShow(){
        AdmobLibrary.onNativeAdShow();
    }

    /**
     * Destroys all items and cancels the pending timer.
     */
    public void onDestroy(){
        destroyAdItemList();
        endAdsTimer();
    }

    /**
     * Pausing only blocks non-forced requests; it doesn't cancel a pending timer.
     */
    public void onPause(){
        mIsPaused = true;
    }

    public void onResume(){
        mIsPaused = false;
    }

    /**
     * Non-forced entry point, ignored while paused.
     */
    public void requestAd(){
        requestAd(false);
    }

    /**
     * Checks in order that the activity is set, that the container isn't paused unless forced,
     * that the config is initialised, that neither the library-wide nor the per-container cache is
     * full, and that the guarantee ad isn't yet requested this round. It then opens a round if
     * needed and dispatches by type.
     */
    public void requestAd(boolean isForce){
        FenvoTorLog.i(TAG, "requestAd mIsPaused=" + mIsPaused );
        if(mAppActivity == null){
            return;
        }
        if(mIsPaused && !isForce){
            return;
        }
        if(!mIsWaterfallAdsConfigInit){
            return;
        }

        if(!AdmobWaterfallContainerLibrary.needRequestAds()){
            FenvoTorLog.i(TAG, "requestAd cache max, cache num=" + AdmobWaterfallContainerLibrary.getCanShowAdCount());
            // A full library-wide cache ends any running round as failed.
            handleReqAdRoundTraceFail("from requestAd, cache max");
            return;
        }

        int canShowCount = getCanShowAdCount();
        FenvoTorLog.i(TAG, "requestAd getCanShowAdCount=" + canShowCount );
        if(canShowCount >= mAdCacheMaxNum){
            return;
        }
        boolean haveRequest = isAllAdsHaveRequest(true);
        FenvoTorLog.i(TAG, "requestAd isAllAdsHaveRequest=" + haveRequest);
        // Once the guarantee item exists the round is complete, and the list must be cleared
        // before this container requests again.
        if(haveRequest){
            return;
        }
        mLoadAdTime = new Date().getTime();

        WaterfallAdsType waType = getCurAdType();
        FenvoTorLog.i(TAG, "requestAd waType=" + waType.toString());

        //handle reqAdRound
        if(!mIsAdRequestRoundBegin && !isGuaranteeAd()){
            mIsAdRequestRoundBegin = true;
            mReqAdRoundTrace = FirebasePerformance.getInstance().newTrace(RoundAdTraceKey);
            mReqAdRoundTrace.start();
            mReqAdRoundTime = mLoadAdTime;
            FenvoTorLog.i(TAG, "requestAd round begin"  );
            fillAdInfoWithAdRoundStart();
        }
        if(!isGuaranteeAd() && mRoundAdInfo != null){
            fillAdInfoWithAdLoadStart(mWaterfallAdsIndex);
        }
        // Unknown dispatches nothing and arms no timer, so the waterfall stops until another call
        // comes in.
        if(waType == WaterfallAdsType.FullAd){
            requestFullAds();
        }else if(waType == WaterfallAdsType.NativeAd){
            requestNativeAds();
        }
    }

    /**
     * Each call replaces any pending timer.
     */
    public void startAdsTimer(int delay, final boolean isForce){
        endAdsTimer();
        final Timer timer = new Timer();
        mAdsTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer's own thread hands the work to the main thread. The timer is dropped
                // first so the request can install a fresh one.
                final AppActivity activity = mAppActivity;
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A timer replaced or cancelled between firing and this run no longer
                        // matches, so its request is dropped.
                        if(mAdsTimer != timer){
                            return;
                        }
                        endAdsTimer();
                        requestAd(isForce);
                    }
                });
            }
        }, delay);
    }

    /**
     * Grows from -1 to 0, 1 and 2, then stays at 2, giving waits of 5000, 10000, 15000 and 15000
     * ms.
     */
    private void increaseFailRequestDelayIndex(){
        mFailRequestDelayIndex = Math.min(mFailRequestDelayTimeList.length-1, mFailRequestDelayIndex + 1);
    }

    private void resetFailRequestDelayIndex(){
        // Back to the initial state, so the next failure waits 5000 ms again.
        mFailRequestDelayIndex = -1;
    }

    /**
     * One round's log: each entry of mAdInfoList starts as [index, priority, startTime] and gains
     * [endTime, isSuccess] when the load answers.
     */
    public class RoundAdInfo{
        public List<List<Object>> mAdInfoList = new ArrayList<>();
        public long mStartTime;
        public long mEndTime;

        @Override
        public String toString(){
            return ("startTime=" + mStartTime + ", endTime=" + mEndTime + ", adInfoList=" + mAdInfoList);
        }
    }

}

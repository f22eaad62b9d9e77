/*
 * Loads and shows ads from a prioritised list ("waterfall") of native, interstitial and rewarded
 * ad units, keeping all state in static fields shared by every caller. initData must run first,
 * because it creates the two container lists that nearly every other method reads.
 * initWaterfallAdsConfig then parses the list, and requestAd dispatches on the entry type at
 * mWaterfallFullAdsIndex to requestFullAds, requestNativeAds or requestRewardedAds. Each of these
 * guards against overlap with a volatile flag, waits on a one-shot Timer and issues the load on
 * the UI thread. A failed load moves the index forward and retries through startAdsWithDelay; a
 * successful load is cached in a container, and showing one moves the index back and requests the
 * next ad. Results go to AdmobLibrary callbacks posted through runOnGLThread, while mTargetAdType
 * decides whether a close counts as a rewarded view.
 */
package cn.garnovex.toolkit;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdmobWaterfallLibrary {
    private final static String TAG = "WaterfallAd";

    private final static boolean mCanShowWaterfallFullAds = true;

    /**
     * Null until initData runs; most public entry points return at once while it is null, so calls
     * made before initialisation are silently ignored.
     */
    private static AppActivity mAppActivity = null;

    /**
     * Must run before any method that reads mFullAdContainerList or mNativeAdContainerList, since
     * both stay null until here and isFullAdLoaded or isNativeAdLoaded would throw. A second call
     * replaces both lists with empty ones, so containers held in the old lists are no longer
     * reachable from this class.
     */
    public static void initData(AppActivity activity, FrameLayout frameTarget) {
        mFirstFullId = "ca-app-pub-0000000000000000/0000000000";
        mSecondFullId = "ca-app-pub-0000000000000000/0000000000";
        mAppActivity = activity;
        mFrameTarget = frameTarget;
        mFullAdContainerList = new ArrayList<>();
        mNativeAdContainerList = new ArrayList<>();
    }

    /**
     * Compared directly with whatever DeviceLibrary.getMemoryFree returns, so both sides must use
     * the same unit for the low-memory test to mean anything.
     */
    private static final int LOW_MEMORY_DEVICE_MB = 512;

    /**
     * The comparison is inclusive: a reading of exactly 512 still counts as low memory, and 513
     * does not.
     */
    protected static boolean isLowMemoryDevice() {
        if (DeviceLibrary.getMemoryFree() <= LOW_MEMORY_DEVICE_MB) {
            return true;
        }
        return false;
    }

    /**
     * Both ids are set by initData; getGuaranteeAdId reads them whenever the index has run past
     * the configured list.
     */
    private static String mFirstFullId = "";
    private static String mSecondFullId = "";

    // Fallback unit used once the waterfall is exhausted; low-memory devices prefer the second id.
    public static String getGuaranteeAdId() {
        // The second id is chosen only when both conditions hold; with an empty second id, a
        // low-memory device still gets the first id. For example, free memory 400 with a non-empty
        // second id returns the second id, while free memory 600 returns the first id whatever the
        // second holds.
        if (isLowMemoryDevice() && !mSecondFullId.isEmpty()) {
            return mSecondFullId;
        } else {
            return mFirstFullId;
        }
    }

    /**
     * Set by initWaterfallAdsConfig when it accepts at least one entry or meets an empty or "0"
     * string; it stays false if every entry is rejected, which keeps canShowWaterfallFullAd
     * returning false.
     */
    private static boolean mIsWaterfallFullAdsConfigInit = false;
    public static boolean hasConfigInit() {
        return mIsWaterfallFullAdsConfigInit;
    }

    /**
     * Position in mWaterfallFullAdsConfigs used by the next request. Failures and skips move it
     * forward by one, resetIndex moves it back, and any value at or past mWaterfallFullAdsCount
     * selects the guarantee unit, provided the count is above zero.
     */
    private static int mWaterfallFullAdsIndex = 0;

    /**
     * Configured index of the most recent successful interstitial or native load; resetIndex uses
     * it as the anchor for stepping back.
     */
    private static int mWaterfallFullAdsCurLoadIndex = 0;

    /**
     * Mirrors the size of the config list after a successful parse. While it is zero,
     * isGuaranteeAd reports false for every index, so there is no guarantee stage.
     */
    private static int mWaterfallFullAdsCount = 0;

    /**
     * How many positions resetIndex steps back from the last loaded entry; with a value of 4, a
     * load at index 5 restarts the waterfall at index 2.
     */
    private static int mWaterfallFullAdsDeltaIndex = 4;

    /**
     * Unknown is returned when no entry applies; requestAd matches none of its branches for it, so
     * the waterfall stops until the index or the config changes.
     */
    public enum WaterfallAdsType {
        Unknown, FullAd, NativeAd, RewardAd
    }

    /**
     * Checks the configured range first, then the guarantee stage, and otherwise returns Unknown.
     * With 8 entries, index 3 yields that entry's type and index 8 yields FullAd from
     * getGuaranteeAdType; with an empty list, index 0 yields Unknown because 0 < 0 fails and
     * isGuaranteeAd needs a positive count.
     */
    public static WaterfallAdsType getCurAdType() {
        WaterfallAdsType type;

        // The range check keeps the get call below from throwing for indexes that went negative or
        // past the end.
        if (mWaterfallFullAdsIndex < mWaterfallFullAdsCount && mWaterfallFullAdsIndex >= 0) {
            type = mWaterfallFullAdsConfigs.get(mWaterfallFullAdsIndex).first;
        } else if (isGuaranteeAd()) {
            type = getGuaranteeAdType();
        } else {
            type = WaterfallAdsType.Unknown;
            FenvoTorLog.i(TAG, "getCurAdType type=" + type);
            FenvoTorLog.i(TAG, "cur type is Unknown, water fall ad will stop");
        }

        return type;
    }
    public static boolean isGuaranteeAd() {
        return isGuaranteeAd(mWaterfallFullAdsIndex);
    }
    public static boolean isGuaranteeAd(int index) {
        // Requiring a positive count means an empty config never enters the guarantee stage; a
        // negative index is never a guarantee index here either.
        if (mWaterfallFullAdsCount > 0 && index >= mWaterfallFullAdsCount) {
            return true;
        }

        return false;
    }

    /**
     * The guarantee stage is served only as an interstitial, loaded with the id from
     * getGuaranteeAdId.
     */
    public static WaterfallAdsType getGuaranteeAdType() {
        return WaterfallAdsType.FullAd;
    }

    /**
     * List order is priority order: index 0 is tried first, and the indexes stored in containers
     * refer to positions in this list.
     */
    private static List<Pair<WaterfallAdsType, String>> mWaterfallFullAdsConfigs = new ArrayList<>();

    // Each entry is "<type>-<ad unit id>;" with type 0 = native, 1 = interstitial, 2 = rewarded.
    public static void initWaterfallAdsConfig() {
        // Built-in list used when the remote value is empty or "0"; it holds eight entries in the
        // same "<type>-<id>;" format, a mix of native and interstitial units.
        final String default_rc = "0-ca-app-pub-0000000000000000/1111111111;1-ca-app-pub-0000000000000000/2222222222;0-ca-app-pub-0000000000000000/3333333333;1-ca-app-pub-0000000000000000/4444444444;1-ca-app-pub-0000000000000000/5555555555;0-ca-app-pub-0000000000000000/6666666666;0-ca-app-pub-0000000000000000/7777777777;1-ca-app-pub-0000000000000000/8888888888;";

        String rcStr = RemoteConfigLibrary.getString("waterfallads");
        FenvoTorLog.i(TAG, "initWaterfallAdsConfig RemoteConfig rcStr=" + rcStr);

        if (rcStr.equals("") || rcStr.equals("0")) {
            rcStr = default_rc;
        }
        FenvoTorLog.i(TAG, "initWaterfallAdsConfig rcStr=" + rcStr);

        // The list is cleared before parsing, so a second initialisation replaces the entries
        // rather than appending to them.
        mWaterfallFullAdsConfigs.clear();

        if (rcStr.equals("") || rcStr.equals("0")) {
            mIsWaterfallFullAdsConfigInit = true;
            mWaterfallFullAdsIndex = 0;
            mWaterfallFullAdsCurLoadIndex = 0;
            mWaterfallFullAdsCount = 0;
            FenvoTorLog.i(TAG, "initWaterfallAdsConfig mWaterfallFullAdsCount=" + mWaterfallFullAdsCount);
            return;
        }

        // String.split drops trailing empty strings, so the final ';' adds no item; blank items
        // between two separators are caught by the length check below.
        String[] rcItems = rcStr.split(";");
        for (int i = 0; i < rcItems.length; ++i) {
            String rcItem = rcItems[i];
            // An item needs at least a type digit, a separator and one id character; "1-x" (length
            // 3) passes, while "1-" or an empty item is skipped.
            if (rcItem.length() < 3) {
                continue;
            }

            // The type is the first character and the id starts at position 2; the character in
            // between is not checked, so "0-ca-app-pub-…" gives tag "0" and id "ca-app-pub-…".
            String tag = rcItem.substring(0, 1);
            String id = rcItem.substring(2);

            switch (tag) {
                case "0":{
                    Pair<WaterfallAdsType, String> item = new Pair<>(WaterfallAdsType.NativeAd, id);
                    FenvoTorLog.i(TAG, "initWaterfallAdsConfig 0 item=" + item.toString());
                    mWaterfallFullAdsConfigs.add(item);
                    break;
                }
                case "1":{
                    Pair<WaterfallAdsType, String> item = new Pair<>(WaterfallAdsType.FullAd, id);
                    FenvoTorLog.i(TAG, "initWaterfallAdsConfig 1 item=" + item.toString());
                    mWaterfallFullAdsConfigs.add(item);
                    break;
                }
                case "2":{
                    Pair<WaterfallAdsType, String> item = new Pair<>(WaterfallAdsType.RewardAd, id);
                    FenvoTorLog.i(TAG, "initWaterfallAdsConfig 2 item=" + item.toString());
                    mWaterfallFullAdsConfigs.add(item);
                    break;
                }
                // Items with any other tag are dropped, so the indexes of later entries count only
                // accepted items.
                default:
                {
                    break;
                }
            }
        }

        // When nothing was accepted, none of the state below is touched, so the index, count and
        // init flag keep whatever values they held before this call.
        if (mWaterfallFullAdsConfigs.size() > 0) {
            mIsWaterfallFullAdsConfigInit = true;
            mWaterfallFullAdsIndex = 0;
            mWaterfallFullAdsCurLoadIndex = 0;
            mWaterfallFullAdsCount = mWaterfallFullAdsConfigs.size();
            FenvoTorLog.i(TAG, "initWaterfallAdsConfig mWaterfallFullAdsCount=" + mWaterfallFullAdsCount);

            // A request starts here only if setNeedRequestAdAfterInitConfig(true) was called
            // beforehand; otherwise the caller has to call requestAd itself.
            if (mRequstAdAfterInitConfig) {
                requestAd();
            }
        }
    }

    // Step back from the last loaded index so that higher-priority units are tried again.
    public static void resetIndex() {
        // Example: the last load at index 5 gives 5 + 1 - 4 = 2; a load at index 1 gives -2, which
        // the next line clamps to 0.
        mWaterfallFullAdsIndex = mWaterfallFullAdsCurLoadIndex + 1 - mWaterfallFullAdsDeltaIndex;
        mWaterfallFullAdsIndex = Math.max(0, mWaterfallFullAdsIndex);
    }

    /**
     * Exact match on the ad unit id. An id missing from the list (the guarantee unit) yields -1.
     * The interstitial load callback flags such containers as guarantee ads and keeps them out of
     * the step-back anchor; they rank ahead of every configured entry when the lowest index is
     * picked for showing.
     */
    private static int getIndexByAdUnitId(String adUnitId) {
        for (int i = 0; i < mWaterfallFullAdsConfigs.size(); ++i) {
            if (mWaterfallFullAdsConfigs.get(i).second.equals(adUnitId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prefix match: the first entry whose unit id is a prefix of pubId wins, so list order decides
     * between overlapping ids. No match gives -1, and showNative then treats the container as a
     * non-guarantee ad.
     */
    private static int getIndexByPubId(String pubId) {
        for (int i = 0; i < mWaterfallFullAdsConfigs.size(); ++i) {
            if (pubId.startsWith(mWaterfallFullAdsConfigs.get(i).second)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Backoff step for retries after a load failure; it is reset to 0 by every successful load.
     */
    private static int mFailRequestDelayIndex = 0;
    /**
     * All three steps are 5000 ms, so each retry currently waits five seconds; the list only needs
     * more distinct values for the backoff to grow.
     */
    private static int[] mFailRequestDelayTimeList = {5000, 5000, 5000};

    private static void resetFailRequestDelayIndex() {
        mFailRequestDelayIndex = 0;
    }

    private static void increaseFailRequestDelayIndex() {
        // Stops at the last element: starting from 0 the index goes 1, 2, 2, …, so
        // getFailRequestDelayTime never reads past the array.
        mFailRequestDelayIndex = Math.min(mFailRequestDelayTimeList.length - 1, mFailRequestDelayIndex + 1);
    }

    /**
     * Callers read the delay before increasing the step, so the first failure after a reset waits
     * mFailRequestDelayTimeList[0]; an out-of-range step also falls back to that first element.
     */
    private static int getFailRequestDelayTime() {
        int delay = 0;
        if (mFailRequestDelayIndex >= 0 && mFailRequestDelayIndex < mFailRequestDelayTimeList.length) {
            delay = mFailRequestDelayTimeList[mFailRequestDelayIndex];
        } else {
            delay = mFailRequestDelayTimeList[0];
        }
        return delay;
    }

    /**
     * Set after each load call is issued; the load callbacks log (now - mLoadAdTime) / 1000
     * truncated to whole seconds, so a response after 2.7 s logs 2.
     */
    private static long mLoadAdTime = new Date().getTime();
    /**
     * Timestamp of the last interstitial load attempt; requestFullAds refuses a new request while
     * an interstitial is cached and fewer than mLoadFullAdInterval ms (3000) have passed since
     * this time.
     */
    private static long mLastLoadFullAdTime = 0;
    private static int mLoadFullAdInterval = 3000;
    /**
     * Position within mFullAdContainerList (not the config index) of the interstitial handed to
     * show; the paid-event and full-screen callbacks read the container back through it.
     */
    private static int mShowedFullAdIndex = -1;
    /**
     * These two track whether any configured interstitial or native ad has loaded and the lowest
     * index that did; resetIndexByRewardAd jumps back to that index, and Integer.MAX_VALUE stands
     * until the first such load.
     */
    private static boolean mEverLoadedNotRewardAdSuccess = false;
    private static int mFirstLoadSuccessNotRewardAdIndex = Integer.MAX_VALUE;

    /**
     * Holds one loaded interstitial with its config index, which is -1 when the unit id is absent
     * from the list; mIsGuaranteeAd is set from that index by the load callback.
     */
    static class FullAdContainer {
        public InterstitialAd mInterstitialAd = null;
        public int mIndex = -1;
        public String mAdId = "";
        public boolean mIsGuaranteeAd = false;
    }

    private static List<FullAdContainer> mFullAdContainerList = null;
    /**
     * Set when a request is scheduled and cleared on load success, load failure, a ban or an
     * exception, so at most one interstitial request is in flight from this class.
     */
    private static volatile boolean mIsRequestFullAdsLoad = false;

    /**
     * Synchronized on the class, so the flag checks and sets here, in requestNativeAds and in
     * requestRewardedAds cannot interleave with one another.
     */
    public static synchronized void requestFullAds() {
        if (mAppActivity == null) {
            return;
        }

        if (mIsRequestFullAdsLoad) {
            return;
        }

        // The time throttle applies only while an interstitial is already cached; with an empty
        // cache, a request goes ahead at once.
        if (isFullAdLoaded()) {
            if (mLastLoadFullAdTime + mLoadFullAdInterval > new Date().getTime()) {
                return;
            }
        }

        FenvoTorLog.i(TAG, "requestFullAds");
        mIsRequestFullAdsLoad = true;

        // The load is deferred by 1500 ms on a Timer thread; the in-flight flag is already set, so
        // calls during that wait return early.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the Timer after its single run, so its
                // background thread does not linger.
                timer.cancel();
                impRequestFullAd();
            }
        }, 1500);
    }

    /**
     * Runs on the Timer thread. While ads are banned and no rewarded result is pending, it clears
     * the in-flight flag and stops, so a later requestAd can try again.
     */
    private static void impRequestFullAd() {
        FenvoTorLog.i(TAG, "impRequestFullAd");
        if (AdmobLibrary.isBanAppOpenAds() && !isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "ads is ban");
            mIsRequestFullAdsLoad = false;
            return;
        }

        ThinkingAnalyticsLibrary.trackEventByName("ad_inter_request");
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // One performance trace covers each request; it is stopped exactly once, by the
                // load callback or by the catch block below.
                final Trace reqAdTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                reqAdTrace.start();
                reqAdTrace.putAttribute("type", "inter");

                if (isGuaranteeAd()) {
                    // -10 marks a guarantee request in the trace instead of the out-of-range
                    // index.
                    reqAdTrace.putAttribute("index", Integer.toString(-10));
                } else {
                    reqAdTrace.putAttribute("index", Integer.toString(mWaterfallFullAdsIndex));
                }

                String curAdsUnitID = "";
                try {
                    // The guarantee id is used once the index is past the list; otherwise the
                    // configured entry is loaded. With an empty list, isGuaranteeAd is false and
                    // get throws, which the catch below turns into a cleared flag and a failed
                    // trace.
                    if (isGuaranteeAd()) {
                        curAdsUnitID = getGuaranteeAdId();
                        FenvoTorLog.i(TAG, "index=" + mWaterfallFullAdsIndex + ", curAdsUnitID=" + curAdsUnitID + ", \u515c\u5e95");
                    } else {
                        curAdsUnitID = mWaterfallFullAdsConfigs.get(mWaterfallFullAdsIndex).second;
                        FenvoTorLog.i(TAG, "index=" + mWaterfallFullAdsIndex + ", curAdsUnitID=" + curAdsUnitID);
                    }

                    // This timestamp drives the 3000 ms throttle in requestFullAds.
                    mLastLoadFullAdTime = new Date().getTime();

                    AdRequest adRequest = new AdRequest.Builder().build();

                    InterstitialAd.load(mAppActivity, curAdsUnitID, adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd ad) {
                                    FenvoTorLog.i(TAG, " FullAds onAdLoaded !");

                                    // The index comes from the loaded ad's own unit id, so a
                                    // guarantee id that is absent from the list yields -1; an id
                                    // that also appears in the list maps to that entry instead.
                                    int index = getIndexByAdUnitId(ad.getAdUnitId());
                                    FenvoTorLog.i(TAG, "loaded index=" + index);

                                    final FullAdContainer container = new FullAdContainer();
                                    container.mInterstitialAd = ad;
                                    container.mIndex = index;
                                    container.mAdId = ad.getAdUnitId();
                                    // A container counts as a guarantee ad when its id is absent
                                    // from the list (-1) or its index lies at or past the count.
                                    container.mIsGuaranteeAd = index < 0 || isGuaranteeAd(index);
                                    mFullAdContainerList.add(container);

                                    FenvoTorLog.i(TAG, "loaded full container=" + container + ", ad=" + container.mInterstitialAd + ", index=" + container.mIndex + ", adUnitId=" + container.mInterstitialAd.getAdUnitId() + ", isGuaranteeAd=" + isGuaranteeAd(index));

                                    // The flag is cleared only after the container has been added,
                                    // so isFullAdLoaded is already true when the next request
                                    // checks it.
                                    mIsRequestFullAdsLoad = false;

                                    // Only configured, non-guarantee loads move the resetIndex
                                    // anchor and the lowest-success index; guarantee loads leave
                                    // both alone.
                                    if (index >= 0 && !isGuaranteeAd(index)) {
                                        mWaterfallFullAdsCurLoadIndex = index;
                                        mEverLoadedNotRewardAdSuccess = true;
                                        mFirstLoadSuccessNotRewardAdIndex = Math.min(mFirstLoadSuccessNotRewardAdIndex, index);
                                    }

                                    resetFailRequestDelayIndex();

                                    FenvoTorLog.i(TAG, "Full onAdLoaded !!  Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));

                                    ThinkingAnalyticsLibrary.trackEventByName("ad_inter_request_success");
                                    FirebaseAnalyticsLibrary.trackEvent3("AD_INTER", "AD_INTER_STATE", "SUCCESS");

                                    reqAdTrace.putAttribute("state", "success");
                                    reqAdTrace.stop();

                                    // The listener does not use the ad it is attached to; it
                                    // reports the unit id and response info of the container at
                                    // mShowedFullAdIndex, which doShowFullAd recorded just before
                                    // calling show.
                                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue) {
                                            FenvoTorLog.i(TAG, "full onPaidEvent");

                                            final FullAdContainer container = mFullAdContainerList.get(mShowedFullAdIndex);
                                            final InterstitialAd ad = container.mInterstitialAd;

                                            FenvoTorLog.i(TAG, "loaded full onPaidEvent container=" + container + ", ad=" + ad + ", index=" + container.mIndex + ", adUnitId=" + ad.getAdUnitId() + ", isGuaranteeAd=" + isGuaranteeAd(container.mIndex));
                                            AdmobLibrary.onMyPaidEvent(adValue, "full", ad.getAdUnitId(), ad.getResponseInfo());
                                        }
                                    });
                                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            FenvoTorLog.i(TAG, "The FullAds Dismissed!");

                                            try {

                                                // The shown container is removed by reference; the
                                                // try keeps any exception from the lookup away from
                                                // the GL-thread callback below, which must still
                                                // run.
                                                FullAdContainer showedContainer = mFullAdContainerList.get(mShowedFullAdIndex);
                                                InterstitialAd showedAd = showedContainer.mInterstitialAd;

                                                FenvoTorLog.i(TAG, "loaded full dismiss container=" + showedContainer + ", ad=" + showedAd + ", index=" + showedContainer.mIndex + ", adUnitId=" + showedAd.getAdUnitId() + ", isGuaranteeAd=" + isGuaranteeAd(showedContainer.mIndex));
                                                mFullAdContainerList.remove(showedContainer);

                                                FenvoTorLog.i(TAG, "loaded full dismiss mFullAdContainerList=" + mFullAdContainerList);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FenvoTorLog.e(TAG, "full dismiss ex=" + e.getMessage());
                                            }
                                            if (mAppActivity == null) {
                                                return;
                                            }

                                            // When a rewarded result is pending, dismissing an
                                            // interstitial counts as a completed rewarded view;
                                            // otherwise it is reported as an ordinary interstitial
                                            // close.
                                            mAppActivity.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isTargetRewardAd()) {
                                                        FenvoTorLog.d(TAG, "FullAd onRewardedAdViewed");

                                                        resetTargetAdInfo();
                                                        AdmobLibrary.onRewardedAdViewed();
                                                    } else {
                                                        onAdClosed();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            FenvoTorLog.i(TAG, "The FullAds Failed To Show!");

                                            try {

                                                // Like the dismiss path, a failed show removes the
                                                // container; a pending reward is then cancelled
                                                // rather than granted.
                                                final FullAdContainer container = mFullAdContainerList.get(mShowedFullAdIndex);
                                                final InterstitialAd showedAd = container.mInterstitialAd;
                                                FenvoTorLog.i(TAG, "loaded full fail show container=" + container + ", ad=" + showedAd + ", index=" + container.mIndex + ", adUnitId=" + showedAd.getAdUnitId() + ", isGuaranteeAd=" + isGuaranteeAd(container.mIndex));
                                                mFullAdContainerList.remove(container);
                                                FenvoTorLog.i(TAG, "fail to show mFullAdContainerList=" + mFullAdContainerList);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FenvoTorLog.e(TAG, "full fail to show ex=" + e.getMessage());
                                            }
                                            if (mAppActivity == null) {
                                                return;
                                            }

                                            mAppActivity.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isTargetRewardAd()) {
                                                        resetTargetAdInfo();
                                                        AdmobLibrary.onRewardedAdCanceled();
                                                    } else {
                                                        onAdClosed();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            FenvoTorLog.i(TAG, "The FullAds Was Shown!");

                                            final FullAdContainer container = mFullAdContainerList.get(mShowedFullAdIndex);
                                            final InterstitialAd ad = container.mInterstitialAd;

                                            if (container.mIsGuaranteeAd) {
                                                mWaterfallFullAdsIndex = 0;
                                            } else {
                                                resetIndex();
                                                FenvoTorLog.i(TAG, "not isGuaranteeAd mWaterfallFullAdsIndex=" + mWaterfallFullAdsIndex);
                                            }

                                            requestAd();
                                        }
                                    });

                                    // A load that arrives while a rewarded result is pending
                                    // answers that wait: the target is cleared and
                                    // onRewardedAdLoadedFinish is posted.
                                    if (isTargetRewardAd()) {
                                        resetTargetAdInfo();

                                        mAppActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AdmobLibrary.onRewardedAdLoadedFinish();
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // The flag is cleared first so the retry scheduled below is
                                    // not blocked.
                                    mIsRequestFullAdsLoad = false;

                                    // Error codes other than the four listed keep this default
                                    // text.
                                    String reasonStr = "??????";
                                    //reason:
                                    switch (loadAdError.getCode())
                                    {
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                            reasonStr = "Internal error";
                                            break;
                                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                            reasonStr = "Invalid request";
                                            break;
                                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                            reasonStr = "Network Error";
                                            break;
                                        case AdRequest.ERROR_CODE_NO_FILL:
                                            reasonStr = "No fill";
                                            break;
                                    }

                                    FenvoTorLog.i(TAG, "full onAdFailedToLoad->reason:" + reasonStr + " Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));
                                    ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_inter_request_fail", "error_message", reasonStr);
                                    FirebaseAnalyticsLibrary.trackEvent3("AD_INTER", "AD_INTER_STATE;AD_INTER_ERROR_CODE", "FAIL;" + reasonStr);

                                    // A pending rewarded target is dropped on failure, so the
                                    // waiting caller gets no load-finished callback from this
                                    // request.
                                    if (isTargetRewardAd()) {
                                        resetTargetAdInfo();
                                    }

                                    // The delay is read before the step is increased, so the first
                                    // failure after a success waits the first entry of the delay
                                    // list.
                                    int failDelay = getFailRequestDelayTime();

                                    // A failed guarantee load restarts at the top, while a failed
                                    // configured load moves to the next entry. With 8 entries,
                                    // failures at 0…7 lead to the guarantee at 8, and if that
                                    // fails as well the index returns to 0.
                                    if (isGuaranteeAd()) {
                                        mWaterfallFullAdsIndex = 0;
                                        FenvoTorLog.i(TAG, "isGuaranteeAd mWaterfallFullAdsIndex=" + mWaterfallFullAdsIndex);
                                    } else {
                                        mWaterfallFullAdsIndex += 1;
                                        FenvoTorLog.i(TAG, "not isGuaranteeAd mWaterfallFullAdsIndex=" + mWaterfallFullAdsIndex);
                                    }
                                    increaseFailRequestDelayIndex();
                                    // startAdsWithDelay replaces any pending retry timer, so only
                                    // the latest failure's delay counts.
                                    startAdsWithDelay(failDelay, 0);

                                    reqAdTrace.putAttribute("state", "fail");
                                    reqAdTrace.stop();

                                }
                            });

                    mLoadAdTime = new Date().getTime();
                    FirebaseAnalyticsLibrary.trackEvent2("AD_INTER", "AD_INTER_STATE", "REQUEST");
                } catch (Exception e) {
                    FenvoTorLog.i(TAG, "impRequestFullAd run exception e=" + e.getMessage());
                    e.printStackTrace();

                    mIsRequestFullAdsLoad = false;

                    reqAdTrace.putAttribute("state", "fail");
                    reqAdTrace.stop();

                    if (isTargetRewardAd()) {
                        resetTargetAdInfo();
                    }
                }
            }
        });
    }

    /**
     * True when either cache holds at least one ad; rewarded ads are tracked separately and are
     * not counted here.
     */
    public static boolean isAdLoaded() {
        return isFullAdLoaded() || isNativeAdLoaded();
    }

    public static boolean isFullAdLoaded() {
        if (mFullAdContainerList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * A RewardAd target means a caller is waiting for a rewarded result: the ban checks are
     * skipped for it, and closing an interstitial or native ad then reports a rewarded view.
     */
    public static boolean isTargetRewardAd() {
        return mTargetAdType == WaterfallAdsType.RewardAd;
    }

    /**
     * Shows whichever cached ad has the lower config index, and ties go to native. An interstitial
     * guarantee container (index -1) beats any native ad, and with full index 3 against native
     * index 1 the native ad is shown. When both caches are empty, nothing happens and no callback
     * fires.
     */
    public static void doShowAd() {
        if (mAppActivity == null) {
            return;
        }
        FenvoTorLog.i(TAG, "doShowAd");

        final FullAdContainer fullContainer = getShowFullAdContainer();
        final NativeAdContainer nativeAdContainer = getShowNativeAdContainer();
        if (fullContainer != null && nativeAdContainer != null) {
            if (fullContainer.mIndex < nativeAdContainer.mIndex) {
                doShowFullAd();
            } else {
                showNative();
            }
        } else if (fullContainer != null) {
            doShowFullAd();
        } else if (nativeAdContainer != null) {
            showNative();
        }
    }

    public static void doShowFullAd() {
        if (mAppActivity == null) {
            return;
        }
        // While banned, and unless a rewarded result is pending, the caller still gets a close
        // callback so its flow can continue.
        if (AdmobLibrary.isBanAppOpenAds() && !isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "ads is ban");

            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onAdClosed();
                }
            });
            return;
        }

        if (isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "doShowFullAd reward");
        } else {
            FenvoTorLog.i(TAG, "doShowFullAd");
        }

        // With no interstitial cached, the caller is answered at once and the waterfall moves one
        // entry ahead before requesting again.
        final boolean isFull = isFullAdLoaded();
        if (!isFull) {
            FenvoTorLog.i(TAG, "no full ad");
            if (mAppActivity != null) {
                mAppActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isTargetRewardAd()) {
                            resetTargetAdInfo();
                            AdmobLibrary.onRewardedAdCanceled();
                        } else {
                            onAdClosed();
                        }
                    }
                });
            }

            // The index advances even though nothing failed, so an empty cache at show time pushes
            // the next request one entry further down the list.
            mWaterfallFullAdsIndex += 1;
            requestAd();

            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container is chosen again on the UI thread because the list may have changed
                // since the check above.
                FullAdContainer container = getShowFullAdContainer();
                int index = mFullAdContainerList.indexOf(container);

                if (container != null) {
                    FenvoTorLog.i(TAG, "doShowFullAd container=" + container + ", ad=" + container.mInterstitialAd + ", index=" + container.mIndex + ", adUnitId=" + container.mInterstitialAd.getAdUnitId() + ", isGuaranteeAd=" + container.mIsGuaranteeAd);
                } else {
                    FenvoTorLog.i(TAG, "doShowFullAd ad empty");
                }

                InterstitialAd tmpAd = null;
                if (container != null) {
                    tmpAd = container.mInterstitialAd;
                }

                if (tmpAd != null) {
                    try {
                        FenvoTorLog.i(TAG, "showFullAds!");
                        FenvoTorLog.i(TAG, "showFullAds! containerIndex=" + index);
                        // The list position is stored before show so that the callbacks triggered
                        // by show can find this container.
                        mShowedFullAdIndex = index;
                        tmpAd.show(mAppActivity);
                        ThinkingAnalyticsLibrary.trackEventByName("ad_inter_show_success");
                        FirebaseAnalyticsLibrary.trackEvent2("AD_INTER", "AD_INTER_STATE", "SHOW");
                        if (isTargetRewardAd()) {
                            ThinkingAnalyticsLibrary.trackEventByName("ad_reward_show_success");
                            FirebaseAnalyticsLibrary.trackEvent2("AD_REWARD", "AD_REWARD_STATE", "SHOW_INTER");
                        }
                    } catch (Exception e) {
                        FenvoTorLog.i(TAG, "doShowFullAd show exception e=" + e.getMessage());
                        e.printStackTrace();
                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isTargetRewardAd()) {
                                    resetTargetAdInfo();
                                    AdmobLibrary.onRewardedAdCanceled();
                                } else {
                                    onAdClosed();
                                }
                            }
                        });
                    }
                } else {
                    FenvoTorLog.i(TAG, "showFullAds Fail!");
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isTargetRewardAd()) {
                                resetTargetAdInfo();
                                AdmobLibrary.onRewardedAdCanceled();
                            } else {
                                onAdClosed();
                            }
                        }
                    });

                    // Same recovery as the empty-cache path: advance one entry and request again.
                    mWaterfallFullAdsIndex += 1;
                    requestAd();
                }
            }
        });

    }

    /**
     * Picks the lowest config index; the strict comparison keeps the earliest-added container on a
     * tie. A -1 guarantee container ranks first, and an empty list returns null.
     */
    private static FullAdContainer getShowFullAdContainer() {
        FullAdContainer container = null;
        int index = Integer.MAX_VALUE;
        for (FullAdContainer cur : mFullAdContainerList) {
            if (cur.mIndex < index) {
                container = cur;
                index = cur.mIndex;
            }
        }
        return container;
    }

    /**
     * Forwards to AdmobLibrary and is used for every non-reward close, failed show and banned show
     * in this class.
     */
    public static void onAdClosed() {
        AdmobLibrary.onInterstitialClosed();
    }

    public static void onAdClickClosed() {
        AdmobLibrary.onInterstitialClickClosed();
    }

    private static long mLastLoadNativeAdTime = 0;
    /**
     * A new native request is refused while a native ad is cached and fewer than 3000 ms have
     * passed since mLastLoadNativeAdTime.
     */
    private static int mLoadNativeAdInterval = 3000;
    /**
     * Position within mNativeAdContainerList of the shown native ad; hideNative, the countdown and
     * the paid listener read the container back through it.
     */
    private static int mShowedNativeAdIndex = -1;
    /**
     * Gravity selector for native views: 0 is bottom-centre, 1 is centre (the default) and any
     * other value is top-centre.
     */
    private static int m_NativeGravityTag = 1;

    /**
     * Applied when a view is attached in addBannerView; showNative sets it before posting its UI
     * work, so a view built in that run is added as visible.
     */
    private static boolean m_NativeVisible = false;

    private static String mNativeEventName = "";

    /**
     * The view, layout params and button fields are only filled when the ad is shown; until then
     * the container holds the loaded NativeAd, its index and unit id.
     */
    static class NativeAdContainer {
        public NativeAd mNativeAd = null;
        public NativeAdView mNativeAdView = null;
        public FrameLayout.LayoutParams mNativeLayoutInfo = null;
        public TextView mNativeCountdownText = null;
        public Button mNativeReturnButton = null;
        public ImageView mNativeReturnButtonBg = null;
        public int mIndex = -1;
        public String mAdId = "";
        public boolean mIsGuaranteeAd = false;
    }

    private static List<NativeAdContainer> mNativeAdContainerList = null;
    private static volatile boolean mIsRequestNativeAdsLoad = false;

    /**
     * Parent layout that receives each native view; it is set by initData.
     */
    private static FrameLayout mFrameTarget = null;

    /**
     * Follows the same pattern as requestFullAds: the shared class lock, an in-flight flag, a time
     * throttle while a native ad is cached, and a 1500 ms one-shot Timer.
     */
    public static synchronized void requestNativeAds() {
        if (mAppActivity == null) {
            return;
        }

        if (mIsRequestNativeAdsLoad) {
            return;
        }

        if (isNativeAdLoaded()) {
            if (mLastLoadNativeAdTime + mLoadNativeAdInterval > new Date().getTime()) {
                return;
            }
        }

        FenvoTorLog.i(TAG, "requestNativeAds");
        mIsRequestNativeAdsLoad = true;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                impRequestNativeAds();
            }
        }, 1500);
    }

    /**
     * Native requests have no guarantee branch: the unit id always comes from the configured entry
     * at the current index, read when the UI-thread task runs.
     */
    private static void impRequestNativeAds() {
        FenvoTorLog.i(TAG, "impRequestNativeAds");
        if (AdmobLibrary.isBanAppOpenAds() && !isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "ads is ban");
            mIsRequestNativeAdsLoad = false;
            return;
        }

        ThinkingAnalyticsLibrary.trackEventByName("ad_native_request");

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Trace reqAdTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                reqAdTrace.start();
                reqAdTrace.putAttribute("type", "native");
                reqAdTrace.putAttribute("index", Integer.toString(mWaterfallFullAdsIndex));

                // Video assets start muted.
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setMediaAspectRatio(1).build();

                String curAdsUnitID = mWaterfallFullAdsConfigs.get(mWaterfallFullAdsIndex).second;
                FenvoTorLog.i(TAG, "index=" + mWaterfallFullAdsIndex + ", curAdsUnitID=" + curAdsUnitID);

                mLastLoadNativeAdTime = new Date().getTime();

                new AdLoader.Builder(mAppActivity, curAdsUnitID).withNativeAdOptions(adOptions).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull final NativeAd ad) {
                        FenvoTorLog.i(TAG, "Native Ads onUnifiedNativeAdLoaded!");

                        ResponseInfo responseInfo = ad.getResponseInfo();

                        // The container index comes from the "pubid" entry in the loaded adapter's
                        // credentials, matched by prefix against the configured ids, rather than
                        // from the requested id.
                        String pubId = responseInfo.getLoadedAdapterResponseInfo().getCredentials().getString("pubid");
                        FenvoTorLog.i(TAG, "NativeAd loaded pubId=" + pubId);

                        int index = getIndexByPubId(pubId);
                        FenvoTorLog.i(TAG, "loaded index=" + index);

                        resetFailRequestDelayIndex();

                        final NativeAdContainer container = new NativeAdContainer();
                        container.mNativeAd = ad;
                        // The view is inflated only when the ad is shown.
                        container.mNativeAdView = null;
                        container.mNativeLayoutInfo = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        container.mIndex = index;
                        // The requested id is stored, so mAdId and the index from pubId can name
                        // different entries.
                        container.mAdId = curAdsUnitID;
                        container.mIsGuaranteeAd = isGuaranteeAd(index);

                        // The in-flight flag and the resetIndex anchor are updated in
                        // AdListener.onAdLoaded below, not in this callback.
                        mNativeAdContainerList.add(container);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Error codes other than the four listed leave the reason empty.
                        String reasonStr = "";
                        //reason:
                        switch (adError.getCode())
                        {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                reasonStr = "Internal error";
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                reasonStr = "Invalid request";
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                reasonStr = "Network Error";
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL:
                                reasonStr = "No fill";
                                break;
                        }

                        FenvoTorLog.i(TAG, "Native Ads Faild->reason:" + reasonStr + " Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));
                        ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_native_request_fail", "error_message", reasonStr);
                        mIsRequestNativeAdsLoad = false;

                        FirebaseAnalyticsLibrary.trackEvent3("AD_NATIVE", "AD_NATIVE_STATE;AD_NATIVE_ERROR_CODE", "FAIL;" + reasonStr);

                        if (isTargetRewardAd()) {
                            resetTargetAdInfo();
                        }

                        int failDelay = getFailRequestDelayTime();

                        // Native failures always move to the next entry, since a native request is
                        // only made for an index inside the list.
                        mWaterfallFullAdsIndex += 1;
                        increaseFailRequestDelayIndex();
                        startAdsWithDelay(failDelay, 0);

                        reqAdTrace.putAttribute("state", "fail");
                        reqAdTrace.stop();

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mIsRequestNativeAdsLoad = false;

                        FenvoTorLog.i(TAG, "Native Ads onAdLoaded!");
                        FirebaseAnalyticsLibrary.trackEvent2("ad_native", "ad_native_state", "success");
                        // The anchor is taken from the current index at callback time rather than
                        // from the container's pubId-derived index.
                        mWaterfallFullAdsCurLoadIndex = mWaterfallFullAdsIndex;

                        mEverLoadedNotRewardAdSuccess = true;
                        mFirstLoadSuccessNotRewardAdIndex = Math.min(mFirstLoadSuccessNotRewardAdIndex, mWaterfallFullAdsIndex);

                        FenvoTorLog.i(TAG, "Native onAdLoaded !!  Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));
                        ThinkingAnalyticsLibrary.trackEventByName("ad_native_request_success");

                        FirebaseAnalyticsLibrary.trackEvent3("AD_NATIVE", "AD_NATIVE_STATE", "SUCCESS");

                        reqAdTrace.putAttribute("state", "success");
                        reqAdTrace.stop();

                        if (isTargetRewardAd()) {
                            resetTargetAdInfo();

                            mAppActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdmobLibrary.onRewardedAdLoadedFinish();
                                }
                            });
                        }

                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        FenvoTorLog.i(TAG, "Native onAdClicked!!");
                    }
                }).build().loadAd(new AdRequest.Builder().build());

                mLoadAdTime = new Date().getTime();
                FirebaseAnalyticsLibrary.trackEvent2("AD_NATIVE", "AD_NATIVE_STATE", "REQUEST");

                FenvoTorLog.i(TAG, "requestNativeAds!");
            }
        });
    }

    public static boolean isNativeAdLoaded() {
        if (mNativeAdContainerList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Set by setTargetAdInfo and cleared by resetTargetAdInfo; each load callback clears it after
     * reacting to it, and so does each failure.
     */
    private static WaterfallAdsType mTargetAdType = WaterfallAdsType.Unknown;
    private static String mTargetAdEventName = "";

    public static void setTargetAdInfo(WaterfallAdsType adType, String eventName) {
        mTargetAdType = adType;
        mTargetAdEventName = eventName;
    }

    public static void resetTargetAdInfo() {
        mTargetAdType = WaterfallAdsType.Unknown;
        mTargetAdEventName = "";
    }

    /**
     * Inflates the view lazily at show time and without attaching it, so addBannerView can apply
     * gravity before adding it to mFrameTarget. A null container makes the field access throw
     * inside the try, and the catch clears any pending rewarded target.
     */
    private static void initNativeAdView(final NativeAdContainer container) {

        try {
            NativeAdView adView = (NativeAdView) mAppActivity.getLayoutInflater().inflate(R.layout.ad_unified, mFrameTarget, false);

            NativeAd ad = container.mNativeAd;
            int index = container.mIndex;
            String adId = container.mAdId;

            container.mNativeAdView = adView;

            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    FenvoTorLog.i(TAG, "native onPaidEvent");

                    // Reports the container at mShowedNativeAdIndex, which showNative set just
                    // after building this view.
                    NativeAdContainer container = mNativeAdContainerList.get(mShowedNativeAdIndex);

                    FenvoTorLog.i(TAG, "loaded native onPaidEvent container=" + container + ", ad=" + container.mNativeAd + ", index=" + container.mIndex + ", adUnitId=" + container.mAdId + ", isGuaranteeAd=" + isGuaranteeAd(container.mIndex));
                    AdmobLibrary.onMyPaidEvent(adValue, "full native", container.mAdId, container.mNativeAd.getResponseInfo());
                }
            });
            FenvoTorLog.i(TAG, "loaded native container=" + container + ", ad=" + container.mNativeAd + ", index=" + index + ", adUnitId=" + adId + ", isGuaranteeAd=" + isGuaranteeAd(index));

            populateNativeAdView(ad, adView);
            addBannerView(adView, container.mNativeLayoutInfo);

            container.mNativeCountdownText = adView.findViewById(R.id.tv_countdown);
            container.mNativeReturnButtonBg = adView.findViewById(R.id.btn_return_bg);
            // The return button and its background stay hidden until the countdown in
            // startCountdown finishes.
            container.mNativeReturnButtonBg.setVisibility(View.GONE);

            container.mNativeReturnButton = adView.findViewById(R.id.btn_return);
            container.mNativeReturnButton.setVisibility(View.GONE);
            container.mNativeReturnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until the countdown sets mIsReturnNative, which
                    // showNative clears before starting it.
                    if (!mIsReturnNative) {
                        return;
                    }
                    FenvoTorLog.i(TAG, "return button onClick");

                    // onBeforeNativeAdHide runs first on the GL thread, followed by either a
                    // rewarded view or a close; hideNative then removes and destroys the view on
                    // the UI thread.
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            AdmobLibrary.onBeforeNativeAdHide();
                            if (isTargetRewardAd()) {
                                FenvoTorLog.d(TAG, "NativeAd onRewardedAdViewed");

                                resetTargetAdInfo();
                                AdmobLibrary.onRewardedAdViewed();
                            } else {
                                onAdClosed();
                            }
                        }
                    });

                    hideNative();
                }
            });
        } catch (Exception e) {
            FenvoTorLog.i(TAG, "onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();

            if (isTargetRewardAd()) {
                resetTargetAdInfo();
            }
        }
    }

    /**
     * Reads the lowest-index native container; it returns 0 when nothing is cached, when the view
     * has not been inflated yet, or before the view has been laid out.
     */
    public static float getNativeHeight()
    {
        NativeAdContainer nativeAdContainer = getShowNativeAdContainer();
        FrameLayout nativeView = null;
        if (nativeAdContainer != null) {
            nativeView = nativeAdContainer.mNativeAdView;
        }
        if (nativeView != null) {
            int height = nativeView.getHeight();
            FenvoTorLog.i(TAG, "getNativeHeight = " + height);
            return height;
        }
        return 0;
    }

    /**
     * Stores the selector for views added later and updates every view already inflated, using the
     * same mapping as addBannerView. When a container has no params, a fresh object is used, but
     * it is not stored back into the container.
     */
    public static void setVerticalGravity(final int state) {
        m_NativeGravityTag = state;

        if (mAppActivity != null) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (NativeAdContainer container : mNativeAdContainerList) {
                        FrameLayout nativeView = container.mNativeAdView;
                        FrameLayout.LayoutParams mRamDarkLayoutInfo = container.mNativeLayoutInfo;
                        if (nativeView != null) {
                            if (mRamDarkLayoutInfo == null) {
                                mRamDarkLayoutInfo = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            if (m_NativeGravityTag == 0) {

                                mRamDarkLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER;
                            } else if (m_NativeGravityTag == 1) {
                                mRamDarkLayoutInfo.gravity = Gravity.CENTER;
                            } else {
                                mRamDarkLayoutInfo.gravity = Gravity.TOP | Gravity.CENTER;
                            }
                            nativeView.setLayoutParams(mRamDarkLayoutInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes the gravity into the container's own params object, so later calls to
     * setVerticalGravity adjust the same instance. Any exception from attaching the view is only
     * printed.
     */
    private static void addBannerView(FrameLayout adView, FrameLayout.LayoutParams mRamDarkLayoutInfo) {

        try {
            if (m_NativeGravityTag == 0) {

                mRamDarkLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER;
            } else if (m_NativeGravityTag == 1) {
                mRamDarkLayoutInfo.gravity = Gravity.CENTER;
            } else {
                mRamDarkLayoutInfo.gravity = Gravity.TOP | Gravity.CENTER;
            }

            adView.setLayoutParams(mRamDarkLayoutInfo);
            mFrameTarget.addView(adView);
            adView.setVisibility(m_NativeVisible ? View.VISIBLE : View.GONE);
            mFrameTarget.requestLayout();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Media content is set without a null check; the video handling at the end tests it for
        // null separately.
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // Optional assets are hidden when the ad does not provide them.
        if (nativeAd.getCallToAction() == null) {
            // Missing text assets are made INVISIBLE, which keeps their layout space, whereas a
            // missing icon uses GONE and collapses.
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        // The store label is looked up by id and is not registered with the ad view; it simply
        // follows the store text's visibility.
        View storeLabelView = adView.findViewById(R.id.ad_store_label);
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
            storeLabelView.setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            storeLabelView.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the populated view with the native ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getVideoController() : null;

        // Video callbacks are only registered when the media has video, so the null controller
        // from the line above is never dereferenced.
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                          FenvoTorLog.i(TAG, "Video status: Video playback has ended.");
                            super.onVideoEnd();
                        }
                    });
        } else {
          FenvoTorLog.i(TAG, "Video status: Ad does not contain a video asset.");
        }
    }


    /**
     * The banner is hidden before any check, so it stays hidden even when no native ad is shown.
     */
    public static void showNative() {
        AdmobLibrary.setBannerVisible(false);
        if (mAppActivity == null) {
            return;
        }
        if (AdmobLibrary.isBanAppOpenAds() && !isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "ads is ban");

            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onAdClosed();
                }
            });
            return;
        }

        if (isTargetRewardAd()) {
            FenvoTorLog.i(TAG, "showNative reward");
        } else {
            FenvoTorLog.i(TAG, "showNative");
        }

        // With no native ad cached, the caller is answered at once and the waterfall moves one
        // entry ahead, as in doShowFullAd.
        final boolean isFull = isNativeAdLoaded();
        if (!isFull) {
            FenvoTorLog.i(TAG, "no full ad");
            if (mAppActivity != null) {
                mAppActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isTargetRewardAd()) {
                            resetTargetAdInfo();
                            AdmobLibrary.onRewardedAdCanceled();
                        } else {
                            onAdClosed();
                        }
                    }
                });
            }

            mWaterfallFullAdsIndex += 1;
            requestAd();

            return;
        }

        // Set before the UI task, so the view built inside that task is attached as visible.
        m_NativeVisible = true;

        if (mAppActivity != null) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeAdContainer container = getShowNativeAdContainer();
                    int index = mNativeAdContainerList.indexOf(container);

                    if (container != null) {
                        FenvoTorLog.i(TAG, "showNative container=" + container + ", ad=" + container.mNativeAd + ", index=" + container.mIndex + ", adUnitId=" + container.mAdId + ", isGuaranteeAd=" + container.mIsGuaranteeAd);
                    } else {
                        FenvoTorLog.i(TAG, "showNative ad empty");
                    }

                    // A new view is inflated and added on every call, and it is attached to the
                    // container chosen just above.
                    initNativeAdView(container);

                    FrameLayout nativeAdView = null;
                    if (container != null) {
                        nativeAdView = container.mNativeAdView;
                    }

                    if (nativeAdView != null) {
                        nativeAdView.setVisibility(View.VISIBLE);
                        FenvoTorLog.i(TAG, "show native!");
                        FenvoTorLog.i(TAG, "show native! containerIndex=" + index);
                        mShowedNativeAdIndex = index;

                        ThinkingAnalyticsLibrary.trackEventByName("ad_native_show_success");
                        FirebaseAnalyticsLibrary.trackEvent2("AD_NATIVE", "AD_NATIVE_STATE", "SHOW");
                        if (isTargetRewardAd()) {
                            ThinkingAnalyticsLibrary.trackEventByName("ad_reward_show_success");
                            FirebaseAnalyticsLibrary.trackEvent2("AD_REWARD", "AD_REWARD_STATE", "SHOW_NATIVE");
                        }
                        // The return button stays locked while the countdown runs.
                        mIsReturnNative = false;
                        startCountdown();

                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AdmobLibrary.onNativeAdShow();
                            }
                        });

                        // An unmatched pubId gives index -1, and isGuaranteeAd(-1) is false, so
                        // such a native ad takes the resetIndex path, unlike an interstitial with
                        // -1.
                        if (isGuaranteeAd(container.mIndex)) {
                            mWaterfallFullAdsIndex = 0;
                        } else {
                            resetIndex();
                            FenvoTorLog.i(TAG, "showNative not isGuaranteeAd mWaterfallFullAdsIndex=" + mWaterfallFullAdsIndex);
                        }

                        requestAd();
                    } else if (isTargetRewardAd()) {
                        resetTargetAdInfo();
                        AdmobLibrary.onRewardedAdCanceled();
                    }
                }
            });
        }
    }

    /**
     * Uses the same lowest-index rule as getShowFullAdContainer; an empty list returns null.
     */
    private static NativeAdContainer getShowNativeAdContainer() {
        NativeAdContainer container = null;
        int index = Integer.MAX_VALUE;
        for (NativeAdContainer cur : mNativeAdContainerList) {
            if (cur.mIndex < index) {
                container = cur;
                index = cur.mIndex;
            }
        }
        return container;
    }

    // The return button appears only after the countdown has finished.
    private static void startCountdown() {
        // Runs for 5000 ms with a tick each second; the shown seconds are truncated, so 4999 ms
        // remaining displays "4s".
        CountDownTimer timer = new CountDownTimer(5000, 1000) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                // The container is looked up again on every tick through mShowedNativeAdIndex
                // rather than captured, so it tracks the shown ad by list position.
                NativeAdContainer container = mNativeAdContainerList.get(mShowedNativeAdIndex);
                if (container != null) {
                    FenvoTorLog.i(TAG, "startCountdown onTick container=" + container + ", ad=" + container.mNativeAd + ", index=" + container.mIndex + ", adUnitId=" + container.mAdId + ", isGuaranteeAd=" + container.mIsGuaranteeAd);
                } else {
                    FenvoTorLog.i(TAG, "startCountdown onTick ad empty");
                }

                TextView tv = null;
                if (container != null) {
                    tv = container.mNativeCountdownText;
                }

                if (tv != null) {
                    long time = millisUntilFinished / 1000;
                    tv.setText(time + "s");
                }
            }

            @Override
            public void onFinish() {
                NativeAdContainer container = mNativeAdContainerList.get(mShowedNativeAdIndex);
                if (container != null) {
                    FenvoTorLog.i(TAG, "startCountdown onFinish container=" + container + ", ad=" + container.mNativeAd + ", index=" + container.mIndex + ", adUnitId=" + container.mAdId + ", isGuaranteeAd=" + container.mIsGuaranteeAd);
                } else {
                    FenvoTorLog.i(TAG, "startCountdown onFinish ad empty");
                }

                TextView tv = null;
                Button returnBtn = null;
                ImageView returnBg = null;

                if (container != null) {
                    tv = container.mNativeCountdownText;
                    returnBtn = container.mNativeReturnButton;
                    returnBg = container.mNativeReturnButtonBg;
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                if (returnBtn != null) {
                    returnBtn.setVisibility(View.VISIBLE);
                }
                if (returnBg != null) {
                    returnBg.setVisibility(View.VISIBLE);
                }

                // Enables the return button's click handler.
                mIsReturnNative = true;
            }
        };
        timer.start();
    }

    /**
     * Clears the visible flag first so no native view is attached as visible afterwards; the UI
     * task then hides and detaches the view and destroys both the ad and the view.
     */
    public static void hideNative() {
        m_NativeVisible = false;

        if (mAppActivity != null) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeAdContainer container =mNativeAdContainerList.get(mShowedNativeAdIndex);
                    if (container != null) {
                        FenvoTorLog.i(TAG, "hideNative container=" + container + ", ad=" + container.mNativeAd + ", index=" + container.mIndex + ", adUnitId=" + container.mAdId + ", isGuaranteeAd=" + container.mIsGuaranteeAd);
                    } else {
                        FenvoTorLog.i(TAG, "hideNative ad empty");
                    }

                    NativeAd nativeAd = null;
                    NativeAdView nativeAdView = null;

                    if (container != null) {
                        nativeAd = container.mNativeAd;
                        nativeAdView = container.mNativeAdView;
                    }


                    if (nativeAdView != null) {
                        nativeAdView.setVisibility(View.GONE);
                        FenvoTorLog.i(TAG, "hide native!");
                    }

                    if (nativeAd != null) {
                        // The paid listener is detached before destroy so the destroyed ad no
                        // longer reports earnings.
                        nativeAd.setOnPaidEventListener(null);
                        nativeAd.destroy();
                        nativeAd = null;
                    }

                    if (nativeAdView != null) {
                        mFrameTarget.removeView(nativeAdView);
                        nativeAdView.destroy();
                        nativeAdView = null;
                    }

                    // The container leaves the list last, after its ad and view are released.
                    mNativeAdContainerList.remove(container);

                    FenvoTorLog.i(TAG, "hideNative mNativeAdContainerList=" + mNativeAdContainerList);
                }
            });
        }
    }


    /**
     * The loaded flag is true from a successful rewarded load until show is attempted; the watched
     * flag is set by the reward callback and read when the ad is dismissed.
     */
    private static boolean mIsRewardVideoAdsLoaded = false;
    private static boolean mIsRewardVideoAdsWatched = false;

    /**
     * The rewarded ad stays referenced from load until dismissal, a failed show or onDestroy, so
     * hasRewardAdCache remains true while the ad is playing.
     */
    private static RewardedAd mRewardVideoAds = null;
    private static volatile boolean mIsRequestVideoAdsLoad = false;

    /**
     * Gates the native return button; showNative clears it and the countdown's onFinish sets it.
     */
    private static boolean mIsReturnNative = false;

    /**
     * One trace name is shared by all three ad kinds; the "type" attribute tells them apart.
     */
    private static final String TraceKey = "req_water_fall_ad";

    /**
     * Also refuses while a rewarded ad is loaded, not just while a request is in flight, and waits
     * 750 ms instead of 1500.
     */
    public static synchronized void requestRewardedAds() {
        if (mAppActivity == null) {
            return;
        }

        if (mIsRequestVideoAdsLoad) {
            return;
        }

        if (mIsRewardVideoAdsLoaded) {
            return;
        }

        FenvoTorLog.i(TAG, "requestRewardAds");
        mIsRequestVideoAdsLoad = true;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                tmpRequestRewardedAds();
            }
        }, 750);
    }

    /**
     * True when a rewarded ad is cached or any interstitial or native ad is, since
     * doShowRewardedAd falls back to doShowAd and a close then counts as a rewarded view.
     */
    public static boolean isRewardAdLoaded() {
        if (hasRewardAdCache()) {
            return true;
        }

        if (isAdLoaded()) {
            return true;
        }

        return false;
    }

    /**
     * Unlike hasRewardAdCache, this flag is cleared as soon as show is attempted, while the ad
     * reference lingers until dismissal.
     */
    public static boolean isRewardedAdLoaded() {
        FenvoTorLog.i(TAG, "isRewardedAdLoaded mIsRewardVideoAdsLoaded=" + mIsRewardVideoAdsLoaded);
        return mIsRewardVideoAdsLoaded;
    }

    private static boolean hasRewardAdCache() {
        if (mRewardVideoAds != null) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the interstitial and native paths, this has no ban check; the configured entry at the
     * current index is loaded, and an out-of-range index throws into the catch below.
     */
    private static void tmpRequestRewardedAds() {
        FenvoTorLog.i(TAG, "tmpRequestRewardedAds");
        ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request");

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FenvoTorLog.i(TAG, "LoadRewardAds...");
                final Trace reqAdTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                reqAdTrace.start();
                reqAdTrace.putAttribute("type", "reward");
                reqAdTrace.putAttribute("index", Integer.toString(mWaterfallFullAdsIndex));

                try {

                    String curAdsUnitID = mWaterfallFullAdsConfigs.get(mWaterfallFullAdsIndex).second;
                    FenvoTorLog.i(TAG, "index=" + mWaterfallFullAdsIndex + ", curAdsUnitID=" + curAdsUnitID);

                    AdRequest adRequest = new AdRequest.Builder().build();

                    RewardedAd.load(mAppActivity, curAdsUnitID, adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            FenvoTorLog.i(TAG, " RewardAds onAdLoaded !");

                            mRewardVideoAds = rewardedAd;

                            mIsRequestVideoAdsLoad = false;
                            mIsRewardVideoAdsLoaded = true;

                            FenvoTorLog.i(TAG, "Rewarded Video Load Finish!  Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));
                            ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request_success");

                            FirebaseAnalyticsLibrary.trackEvent3("AD_REWARD", "AD_REWARD_STATE", "SUCCESS");

                            reqAdTrace.putAttribute("state", "success");
                            reqAdTrace.stop();

                            resetFailRequestDelayIndex();
                            // A success moves past this rewarded entry, so the next requestAd,
                            // 2000 ms later, fills the following slot; resetIndexByRewardAd wraps
                            // the index back once it passes the end.
                            mWaterfallFullAdsIndex += 1;
                            resetIndexByRewardAd();
                            startAdsWithDelay(2000, 0);

                            mRewardVideoAds.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(@NonNull AdValue adValue) {
                                    AdmobLibrary.onMyPaidEvent(adValue, "banner", mRewardVideoAds.getAdUnitId(), mRewardVideoAds.getResponseInfo());
                                }
                            });

                            mRewardVideoAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed; the reference is cleared so it is not shown again.
                                    FenvoTorLog.d(TAG, "Rewarded Video was dismissed.");
                                    // The reference is cleared before the callbacks, so
                                    // hasRewardAdCache turns false and requestAd can load another
                                    // rewarded ad.
                                    mRewardVideoAds = null;
                                    if (mAppActivity == null) {
                                        return;
                                    }

                                    mAppActivity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reward listener in showRewardedAd sets this
                                            // flag, and it decides between a viewed and a
                                            // cancelled callback; it is reset afterwards for the
                                            // next ad.
                                            if (mIsRewardVideoAdsWatched) {
                                                AdmobLibrary.onRewardedAdViewed();
                                                FenvoTorLog.d(TAG, "onRewardedAdViewed");
                                            } else {
                                                AdmobLibrary.onRewardedAdCanceled();
                                                FenvoTorLog.d(TAG, "not onRewardedAdViewed");
                                            }
                                            mIsRewardVideoAdsWatched = false;

                                            if (isTargetRewardAd()) {
                                                resetTargetAdInfo();
                                            }
                                        }
                                    });
                                }
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    // Called when ad fails to show.
                                    FenvoTorLog.d(TAG, "Rewarded Video failed to show.");
                                    if (isTargetRewardAd()) {
                                        resetTargetAdInfo();
                                    }
                                    mRewardVideoAds = null;
                                    if (mAppActivity != null) {
                                        mAppActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AdmobLibrary.onRewardedAdCanceled();
                                                mIsRewardVideoAdsWatched = false;
                                            }
                                        });
                                    }

                                }
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
                                    FenvoTorLog.d(TAG, "Rewarded Video was shown.");
                                }
                            });

                            // A pending rewarded result is answered by this load.
                            if (isTargetRewardAd()) {
                                resetTargetAdInfo();

                                mAppActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AdmobLibrary.onRewardedAdLoadedFinish();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error.
                            mRewardVideoAds = null;
                            mIsRewardVideoAdsLoaded = false;
                            mIsRequestVideoAdsLoad = false;

                            //reason:
                            String reasonStr = "UnKnown";
                            switch (loadAdError.getCode()) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                    reasonStr = "Internal error";
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                    reasonStr = "Invalid request";
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    reasonStr = "Network Error";
                                    break;
                                case AdRequest.ERROR_CODE_NO_FILL:
                                    reasonStr = "No fill";
                                    break;
                            }

                            FenvoTorLog.i(TAG, "Rewarded Video Load ErrorCode: " + reasonStr + "Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000.0f));
                            FirebaseAnalyticsLibrary.trackEvent3("AD_REWARD", "AD_REWARD_STATE;AD_REWARD_ERROR_CODE", "FAIL;" + reasonStr);
                            ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_reward_request_fail", "error_message", reasonStr);

                            if (isTargetRewardAd()) {
                                resetTargetAdInfo();
                            }

                            int failDelay = getFailRequestDelayTime();

                            // A failure moves past the entry and wraps back, as in the success
                            // path, but waits the backoff delay before retrying.
                            mWaterfallFullAdsIndex += 1;
                            resetIndexByRewardAd();
                            increaseFailRequestDelayIndex();
                            startAdsWithDelay(failDelay, 0);

                            reqAdTrace.putAttribute("state", "fail");
                            reqAdTrace.stop();
                        }
                    });

                    mLoadAdTime = new Date().getTime();
                    FirebaseAnalyticsLibrary.trackEvent2("AD_REWARD", "AD_REWARD_STATE", "REQUEST");
                } catch (Exception e) {
                    FenvoTorLog.i(TAG, "tmpRequestRewardedAds run exception e=" + e.getMessage());
                    e.printStackTrace();

                    mIsRequestVideoAdsLoad = false;

                    if (isTargetRewardAd()) {
                        resetTargetAdInfo();
                    }

                    reqAdTrace.putAttribute("state", "fail");
                    reqAdTrace.stop();
                }
            }
        });
    }

    // After the end of the waterfall, jump back to the first index that ever loaded a non-reward ad.
    public static void resetIndexByRewardAd() {
        // Example: with 8 entries, index 8 and the first successful load at 2, the index returns
        // to 2. If nothing non-rewarded has loaded yet, the index stays at 8 and the guarantee
        // stage follows.
        if (mWaterfallFullAdsIndex >= mWaterfallFullAdsCount && mEverLoadedNotRewardAdSuccess) {
            mWaterfallFullAdsIndex = mFirstLoadSuccessNotRewardAdIndex;
        }
    }
    /**
     * Takes one of three outcomes: show the cached ad, cancel because the reference is gone, or,
     * with nothing loaded, cancel and move the waterfall one entry ahead. Each cancel is posted on
     * the GL thread.
     */
    public static void showRewardedAd(String eventName) {
        if (mAppActivity == null) {
            return;
        }

        FenvoTorLog.i(TAG, "showRewardedAd");

        if (mIsRewardVideoAdsLoaded) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mRewardVideoAds != null) {
                        // The loaded flag is cleared before show, so a second call during playback
                        // takes the no-ad branch, while the ad reference stays set until
                        // dismissal.
                        mIsRewardVideoAdsLoaded = false;
                        mIsRewardVideoAdsWatched = false;
                        try {
                            FenvoTorLog.i(TAG, "showRewardedAds!");
                            mRewardVideoAds.show(mAppActivity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    // Handle the reward.
                                    FenvoTorLog.d(TAG, "The user earned the Reward.");
                                    // Only this callback marks the reward as earned; dismissing
                                    // the ad without it reports a cancel.
                                    mIsRewardVideoAdsWatched = true;
                                }
                            });
                            ThinkingAnalyticsLibrary.trackEventByName("ad_reward_show_success");
                            FirebaseAnalyticsLibrary.trackEvent2("AD_REWARD", "AD_REWARD_STATE", "SHOW");
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A show that throws drops the ad and resets every flag so a new
                            // rewarded request can start.
                            mRewardVideoAds = null;
                            mIsRewardVideoAdsWatched = false;
                            mIsRewardVideoAdsLoaded = false;
                            mIsRequestVideoAdsLoad = false;

                            mAppActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdmobLibrary.onRewardedAdCanceled();
                                }
                            });

                            if (isTargetRewardAd()) {
                                resetTargetAdInfo();
                            }
                        }
                    } else {
                        mIsRewardVideoAdsWatched = false;
                        mIsRewardVideoAdsLoaded = false;
                        mIsRequestVideoAdsLoad = false;

                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AdmobLibrary.onRewardedAdCanceled();
                            }
                        });

                        if (isTargetRewardAd()) {
                            resetTargetAdInfo();
                        }
                    }
                }
            });

        } else {
            FenvoTorLog.i(TAG, "no rewarded ad");
            mIsRewardVideoAdsWatched = false;
            mIsRequestVideoAdsLoad = false;

            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdmobLibrary.onRewardedAdCanceled();
                }
            });

            if (isTargetRewardAd()) {
                resetTargetAdInfo();
            }

            // As with the other show paths, a missing ad pushes the waterfall one entry further
            // before requesting again.
            mWaterfallFullAdsIndex += 1;
            requestAd();

        }
    }

    /**
     * Prefers a cached rewarded ad and otherwise shows an interstitial or native ad, whose close
     * reports a rewarded view while mTargetAdType is RewardAd. The test is on the reference, so
     * during playback it still picks showRewardedAd, which then cancels.
     */
    public static void doShowRewardedAd() {
        if (mAppActivity == null) {
            return;
        }
        if (mRewardVideoAds != null) {
            showRewardedAd(mTargetAdEventName);
        } else {
            doShowAd();
        }
    }


    /**
     * Read at the end of initWaterfallAdsConfig to decide whether parsing is followed by a
     * request.
     */
    private static boolean mRequstAdAfterInitConfig = false;

    public static void onResume() {

    }

    public static void onPause() {

    }

    /**
     * Detaches callbacks from cached interstitials and empties the list, destroys native ads and
     * views and removes the views from mFrameTarget, releases the rewarded ad and cancels the
     * retry timer. Flags and waterfall indexes are left as they are.
     */
    public static void onDestroy() {

        for (FullAdContainer container : mFullAdContainerList) {
            InterstitialAd ad = container.mInterstitialAd;

            if (ad != null) {
                ad.setOnPaidEventListener(null);
                ad.setFullScreenContentCallback(null);
                ad = null;
            }
        }
        mFullAdContainerList.clear();

        for (NativeAdContainer container : mNativeAdContainerList) {
            NativeAd ad = container.mNativeAd;
            NativeAdView view = container.mNativeAdView;

            if (ad != null) {
                ad.setOnPaidEventListener(null);
                ad.destroy();
                ad = null;
            }
            if (view != null) {
                mFrameTarget.removeView(view);
                view.destroy();
                view = null;
            }

        }
        mNativeAdContainerList.clear();


        if (mRewardVideoAds != null) {
            mRewardVideoAds.setOnPaidEventListener(null);
            mRewardVideoAds.setFullScreenContentCallback(null);
            mRewardVideoAds = null;
        }

        if (mAdsTimer != null) {
            mAdsTimer.cancel();
            mAdsTimer = null;
        }

    }

    /**
     * Holds at most one pending retry; startAdsWithDelay cancels the previous timer before
     * scheduling a new one.
     */
    private static Timer mAdsTimer = null;

    /**
     * Cancelling first means a burst of failures produces one retry, timed from the latest call;
     * requestAd runs on the Timer thread, and the timer then cancels itself.
     */
    public static void startAdsWithDelay(int delayMS, final int requestDelayTag) {
        if (mAdsTimer != null) {
            mAdsTimer.cancel();
            mAdsTimer = null;
        }
        mAdsTimer = new Timer();
        mAdsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestAd();

                if (mAdsTimer != null) {
                    mAdsTimer.cancel();
                    mAdsTimer = null;
                }
            }
        }, delayMS);
    }


    /**
     * Central dispatcher that every load callback, show path and retry returns to. A pending
     * rewarded result is answered first when any ad is cached; otherwise the current entry type
     * picks the request path, and Unknown requests nothing.
     */
    public static void requestAd() {
        if (mAppActivity == null) {
            return;
        }
        final WaterfallAdsType waType = getCurAdType();
        FenvoTorLog.i(TAG, "requestAd waType=" + waType.toString());
        // A pending rewarded request is satisfied as soon as any cached ad can be shown.
        if (isTargetRewardAd() && isRewardAdLoaded()) {

            // The target is cleared before posting, so a later requestAd does not report
            // load-finished a second time.
            resetTargetAdInfo();

            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdmobLibrary.onRewardedAdLoadedFinish();
                }
            });
            return;
        }

        if (waType == WaterfallAdsType.FullAd) {
            requestFullAds();
        } else if (waType == WaterfallAdsType.NativeAd) {
            requestNativeAds();
        } else if (waType == WaterfallAdsType.RewardAd) {
            if (!hasRewardAdCache()) {
                requestRewardedAds();
            } else {
                // A rewarded ad is already cached, so skip this entry.
                mWaterfallFullAdsIndex += 1;
                resetIndexByRewardAd();

                requestAd();
            }
        }
    }

    public static void setNeedRequestAdAfterInitConfig(boolean b) {
        FenvoTorLog.i(TAG, "setNeedRequestAdAfterInitConfig b=" + b);
        mRequstAdAfterInitConfig = b;
    }

    public static boolean needRequestAdAfterInitConfig() {
        return mRequstAdAfterInitConfig;
    }

    /**
     * Checks only that initData has run, so it can return true before any config is loaded.
     */
    public static boolean canShowWaterfallFullAdIgnoreConfig() {
        FenvoTorLog.i(TAG, "canShowWaterfallFullAdIgnoreConfig");
        if (mAppActivity == null) {
            return false;
        }
        return true;
    }

    /**
     * Requires initData, a parsed config and at least one accepted entry; an empty or rejected
     * config keeps this false.
     */
    public static boolean canShowWaterfallFullAd() {
        if (mAppActivity == null) {
            return false;
        }
        if (!hasConfigInit()) {
            return false;
        }
        if (mWaterfallFullAdsCount <= 0) {
            return false;
        }
        return true;
    }

}

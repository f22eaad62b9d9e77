/*
 * Runs one banner slot at the bottom of a host FrameLayout, filling it from an ordered list of ad
 * unit configs that are either standard adaptive banners or native ads drawn into an inflated
 * layout. requestBannerAds picks the config at mAdsIndex and hands off to impRequestBannerAd or
 * impRequestNativeBannerAd. Their callbacks wrap each result in a BannerAdContainer in
 * mBannerAdContainerList, where the entry with mIsShowing set is the displayed banner and the rest
 * wait as a cache. Failures raise per-config attempt counts and schedule retries through
 * startAdTimer, moving on to the next config and, after the last one, to a new round with a longer
 * wait. A banner is visible only while both mBannerCanShow and mBannerVisible hold, and a native
 * banner is swapped for a cached one once its counted display time reaches mNativeUpdateTime. All
 * state is static, and initData supplies the activity, frame, config and listener the rest depends
 * on.
 */
package com.fenvotor.game.sdklibrary.tools.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.R;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.a_2;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner广告库
 */
public class AdmobBannerLibrary {

    private static final String TAG = "BannerAd";

    /**
     * Raw config parsed by initAdsConfig: entries are separated by ';', the first character of an
     * entry picks the ad type and the ad unit id is the text from the first 'c' onward.
     */
    private static String mConfigStr = "";

    /**
     * Index i of mAdsConfigs, mLoadTimes and mMaxTryTimes describes the same config, because
     * initAdsConfig appends to all three together; mLoadTimes counts consecutive failures of that
     * config and mMaxTryTimes is its cap.
     */
    private static List<Pair<BannerAdType, String>> mAdsConfigs = new ArrayList<>();
    private static List<Integer> mLoadTimes = new ArrayList<>();
    private static List<Integer> mMaxTryTimes = new ArrayList<>();
    /**
     * Cursor into the config lists for the next or in-flight request; it only moves forward when a
     * config reaches its failure cap, wrapping to 0 after the last config.
     */
    private static int mAdsIndex;
    /**
     * Snapshot of mAdsConfigs.size() taken after parsing; it stays 0 when no entry parsed, which
     * keeps requestBannerAds from ever issuing a request.
     */
    private static int mAdsCount;
    //广告加载失败延迟一定时间后重新加载：单位毫秒，按尝试次数从小到大，最后一次尝试以后延迟时长不变
    private static int[] mLoadDelayTimes = new int[] {5*1000, 10*1000, 15*1000};
    //一个广告源失败后，又开始加载后面广告源
    private static int mNativeAdTryTimes = 2;
    /**
     * Failure cap for a normal config, copied into mMaxTryTimes at parse time, so changing either
     * cap later does not affect configs already parsed. With 3, a normal banner that has loaded
     * once moves to the next config on its third refresh failure in a row.
     */
    private static int mNormalAdTryTimes = 3;
    /**
     * 一轮广告加载失败后开始下一轮时间列表
     *  单位毫秒，失败后再开始下一轮广告加载，按轮数从小到大，最后一轮以后开始时长不变
     */
    private static int[] mRestartTimes = new int[] {20*1000, 40*1000, 60*1000};
    /**
     * Counts how many times the failure path has wrapped past the last config; it indexes
     * mRestartTimes, clamped to the last entry. Nothing in this class resets it, so from the third
     * wrap on every new round waits 60 s.
     */
    private static int mCurRound = 0;
    //发起广告请求的时间（毫秒）
    private static long mLoadAdTime = 0;

    //当前广告源的类型
    private static BannerAdType getCurBannerType() {
        // Assumes mAdsIndex is inside the list; requestBannerAds only reaches this after checking
        // mAdsIndex < mAdsCount.
        return mAdsConfigs.get(mAdsIndex).first;
    }
    //当前广告ID
    private static String getCurBannerAdId() {
        return mAdsConfigs.get(mAdsIndex).second;
    }
    //计算广告失败后延迟加载时间，延迟一定时间后重新加载
    private static int getLoadDelayTime() {
        // Uses the failure count of the current config as an index into mLoadDelayTimes, clamped
        // to the last entry. Counts 0, 1 and 2 give 5000, 10000 and 15000 ms, and a count of 4
        // also gives 15000 ms.
        int curIndex = mAdsIndex;
        int d = 0;
        int t = mLoadTimes.get(curIndex);
        if (t < mLoadDelayTimes.length) {
            d = mLoadDelayTimes[t];
        } else {
            d = mLoadDelayTimes[mLoadDelayTimes.length-1];
        }
        return d;
    }

    /**
     * Converts the display width from pixels to dp and asks the SDK for an anchored adaptive
     * banner of that width in the current orientation. For example, 1080 px at density 3.0 gives
     * 360 dp. Without an activity it returns a 0 by 0 size.
     */
    public static AdSize getAdSize() {
        if (mAppActivity == null) {
            return new AdSize(0, 0);
        }

        Display display = mAppActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // The cast truncates, so a fractional dp width is rounded down and the banner never asks
        // for more width than the screen has.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppActivity, adWidth);
    }

    /**
     * Splits mConfigStr on ';' and turns each entry whose type digit is known into a (type, id)
     * pair with a zero failure count and the cap for its type. For example, "3xcABC" becomes a
     * Normal config with id "cABC". Entries with another leading digit, or with no 'c' after the
     * first character, are dropped. The lists are appended to and not cleared, so a second
     * initData call adds its entries after the earlier ones and mAdsCount grows to match.
     */
    private static void initAdsConfig() {
        String [] adsIds = mConfigStr.split(";");
        for (int i = 0; i < adsIds.length; i++) {
            String adsId = adsIds[i];
            int h = adsId.indexOf('c');
            // h > 0 also rejects an entry that starts with 'c', since its first character must be
            // the type digit.
            if (h > 0) {
                // The id keeps the 'c' itself, because substring starts at h.
                String adId = adsId.substring(h);
                String a = adsId.substring(0, 1);
                switch (a) {
                    case "0":
                        {
                            //native
                            Pair<BannerAdType, String> addItem = new Pair<>(BannerAdType.Native, adId);
                            ToolsLogUtils.i(TAG, "initAdsConfig 0 item=" + addItem.toString());
                            mAdsConfigs.add(addItem);
                            mLoadTimes.add(0);
                            mMaxTryTimes.add(mNativeAdTryTimes);
                        }
                        break;
                    case "3":
                        {
                            //normal
                            Pair<BannerAdType, String> addItem = new Pair<>(BannerAdType.Normal, adId);
                            ToolsLogUtils.i(TAG, "initAdsConfig 3 item=" + addItem.toString());
                            mAdsConfigs.add(addItem);
                            mLoadTimes.add(0);
                            mMaxTryTimes.add(mNormalAdTryTimes);
                        }
                        break;
                }
            }
        }
        // With no valid entries mAdsIndex and mAdsCount keep their previous values, which are 0 on
        // a first call.
        if (mAdsConfigs.size() > 0) {
            mAdsIndex = 0;
            mAdsCount = mAdsConfigs.size();
            ToolsLogUtils.i(TAG, "initAdsConfig mAdsCount=" + mAdsCount);
        }
    }

    /**
     * Stores the activity, target frame, config and listener, makes sure the shared layout params
     * exist and parses the config. It does not start loading; the first request comes from a later
     * startAdTimer or requestBannerAds call.
     */
    public static void initData(Activity activity, FrameLayout target, String config , AdmobBannerAdTrackListener listener) {
        mAppActivity = activity;
        mFrameTarget = target;
        mConfigStr = config;
        mBannerAdTrackListener = listener;
        initBannerLayoutInfo();
        initAdsConfig();
    }

    /**
     * No method here assigns these, so each paid event passes them unchanged to
     * AdmobAdMgr.onMyPaidEvent.
     */
    private static String mRevenueKeyList = "";
    private static String mRevenueValueList = "";

    /**
     * Height in pixels of the most recently loaded normal banner; getBannerHeight falls back to it
     * when no banner is shown or the shown one has no view. It is 0 until a normal banner loads.
     */
    private static float mBannerHeight = 0;
    public static void setHorizontalAlignment(int align) {

    }

    public static void updateLayout(FrameLayout.LayoutParams layoutParams) {

    }

    /**
     * Receives request, loaded and failed events; the boolean argument is true for native requests
     * and false for normal ones.
     */
    private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;

    private static Activity mAppActivity = null;
    /**
     * The AdView of the most recent normal request. The SDK may call onAdLoaded on the same view
     * again when it refreshes, which the has-Normal branch of onAdLoaded handles; the field is
     * cleared when the view is dropped after a failure.
     */
    private static AdView mBannerAdView = null;
    /**
     * Countdown that ends a native banner's display period; only one exists at a time because
     * startNativeUpdateTimer ends the old one first.
     */
    private static CountDownTimer mUpdateTimer = null;
    /**
     * Caller's wish to show the banner, set by setBannerVisible; the banner is shown only when
     * this and mBannerCanShow are both true.
     */
    private static boolean mBannerVisible = false;
    /**
     * Lifecycle gate, set false by onPause and true by onResume through setBannerCanShow.
     */
    private static boolean mBannerCanShow = true;
    /**
     * True from the moment requestBannerAds dispatches a request until a load or failure callback
     * clears it; while true, requestBannerAds returns without doing anything and
     * nativeAdUpdateImpl does not start a new request.
     */
    private static boolean mIsRequestBanner = false;
    /**
     * Set by either ad listener on a click and cleared 1 s after onResume, so the host can tell
     * that the app is returning from an ad click-through.
     */
    private static boolean mIsClickAdAndJump = false;
    /**
     * Whether the current normal AdView has loaded at least once. A failure before that destroys
     * the view and retries with a fresh one, while a failure after it counts toward the config's
     * cap, because the view is already in a container and refreshing.
     */
    private static boolean mIsNormalBannerFirstRequestLoaded = false;

    /**
     * Chosen for each config by its leading digit in initAdsConfig: "0" gives Native and "3" gives
     * Normal.
     */
    public enum BannerAdType {
        //普通横幅广告
        Normal,
        //原生横幅广告
        Native,
    }

    /**
     * One loaded banner: a Normal one holds mNormalAdView, and a Native one holds mNativeAd plus
     * mNativeAdView once the layout has been inflated for display. The outer class reads and
     * writes the public fields directly.
     */
    public static class BannerAdContainer {
        @NonNull
        @Override
        public String toString() {
            // Used only in log lines; mAdType cannot be null here because it has a default and is
            // only ever set to enum values.
            return "{BannerItem id=" + mId +
                    " type=" +  mAdType.toString() +
                    ", index=" + mIndex +
                    ", isShow=" + mIsShowing +
                    ", ld=" + mLastDisplayTime +
                    ", d=" + mDisplayTime +
                    "}\n";
        }
        /**
         * Taken from mBannerAdIdBase, which only increases, so ids differ between loads for the
         * life of the process.
         */
        public int mId = -1;

        public BannerAdType mAdType = BannerAdType.Normal;

        /**
         * Config index the ad came from, copied from mAdsIndex when the load completed.
         */
        public int mIndex = -1;

        public String mAdId = "";

        /**
         * getCurBannerAdContainer treats the first entry in the list with this flag as the
         * displayed banner; entries without it are cached loads waiting for nativeAdUpdateImpl.
         */
        public boolean mIsShowing = false;

        public AdView mNormalAdView = null;
        /**
         * Set when the normal AdView of this container reaches its failure cap. The container
         * keeps showing its last ad until the next normal or native load replaces it, and
         * getNormalBannerCount skips it so requestBannerAds can start that next load.
         */
        public boolean mIsDisused = false;

        public NativeAd mNativeAd = null;
        /**
         * Stays null while a native ad waits in the cache; initNativeBannerContainer inflates and
         * assigns it when the ad is put on screen.
         */
        public NativeAdView mNativeAdView = null;

        /**
         * Start of the current visible period, with 0 meaning the period is not being timed;
         * hiding the banner adds the period to mDisplayTime and sets this back to 0.
         */
        public long mLastDisplayTime = 0;
        /**
         * Visible time added up over all periods; once it reaches mNativeUpdateTime the native
         * banner is swapped for a cached one.
         */
        public long mDisplayTime = 0;
    }

    private static List<BannerAdContainer> mBannerAdContainerList = new ArrayList<>();

    /**
     * Linear scan returning the first showing container, or null when nothing is on screen; many
     * callers treat null as "no banner yet".
     */
    private static BannerAdContainer getCurBannerAdContainer() {
        for (BannerAdContainer item : mBannerAdContainerList) {
            if (item.mIsShowing) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counts usable normal banners. requestBannerAds refuses new requests while this is above 0,
     * because a live AdView refreshes itself.
     */
    private static int getNormalBannerCount() {
        int cnt = 0;
        for (BannerAdContainer item : mBannerAdContainerList) {
            if ((item.mAdType == BannerAdType.Normal)
                    && (item.mNormalAdView != null)
                    && (!item.mIsDisused))
            {
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * Compares by reference, so a repeat onAdLoaded for a view that already has a container does
     * not add a second container for it.
     */
    private static boolean hasNormalBannerContainer(AdView view) {
        for (BannerAdContainer item : mBannerAdContainerList) {
            if (item.mNormalAdView == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts native ads that are loaded but not on screen; one is enough to make requestBannerAds
     * skip further requests.
     */
    private static int getNativeBannerCacheCount() {
        int cnt = 0;
        for (BannerAdContainer item : mBannerAdContainerList) {
            if ((!item.mIsShowing) && (item.mAdType == BannerAdType.Native)) {
                ++cnt;
            }
        }
        return cnt;
    }

    private static int mBannerAdIdBase = 0;

    //用当前加载的普通横幅广告创建容器并加入列表
    private static BannerAdContainer buildNormalBannerContainer() {
        BannerAdContainer container = new BannerAdContainer();
        container.mId = mBannerAdIdBase++;
        container.mAdType = BannerAdType.Normal;
        container.mIndex = mAdsIndex;
        container.mAdId = mBannerAdView.getAdUnitId();
        container.mNormalAdView = mBannerAdView;
        mBannerAdContainerList.add(container);
        return container;
    }

    /**
     * Posts to the UI thread, builds a fresh AdView for the current config, adds it hidden to the
     * frame, attaches paid-event and ad listeners and starts the load. Any exception in that work
     * is caught and logged.
     */
    private static void impRequestBannerAd() {
        if (mAppActivity == null) {
            return;
        }
        mAppActivity.runOnUiThread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {

                    ToolsLogUtils.e(TAG, "impRequestBannerAd!!");
                    initBannerLayoutInfo();
                    mBannerAdView = new AdView(mAppActivity);
                    // Blocking descendant focus stops the ad content from taking focus away from
                    // the host views.
                    mBannerAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    String adsId = getCurBannerAdId();
                    mBannerAdView.setAdUnitId(adsId);
                    mBannerAdView.setAdSize(getAdSize());
                    mBannerAdView.setLayoutParams(mBannerLayoutInfo);
                    // The view is attached but GONE, so it can load inside the hierarchy while
                    // onAdLoaded decides whether it becomes visible.
                    mFrameTarget.addView(mBannerAdView);
                    mBannerAdView.setVisibility(View.GONE);
                    mBannerAdView.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            // Revenue is reported under the "banner" type with the unit id and
                            // response info read from mBannerAdView when the event arrives.
                            AdmobAdMgr.onMyPaidEvent(adValue,
                                    "banner",
                                    mBannerAdView.getAdUnitId(),
                                    mBannerAdView.getResponseInfo(),
                                    mRevenueKeyList,
                                    mRevenueValueList);
                        }
                    });
                    mBannerAdView.setAdListener(new AdListener(){
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            ToolsLogUtils.i(TAG, "normal banner onAdClicked");
                            mIsClickAdAndJump = true;
                        }
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)  {
                            // Clearing the in-flight flag first lets the retry scheduled below
                            // reach a new request.
                            AdmobBannerLibrary.mIsRequestBanner = false;
                            String reason = "";
                            int code = loadAdError.getCode();
                           // Maps the SDK's error codes 0 to 3 to text for the log; the listener
                           // always gets the full LoadAdError.
                           switch (code) {
                               case 0:
                                   reason = "Internal error";
                                   break;
                               case 1:
                                   reason = "Invalid request";
                                   break;
                               case 2:
                                   reason = "Network Error";
                                   break;
                               case 3:
                                   reason = "No fill";
                                   break;
                                default:
                                    reason = "??????";
                                    break;
                           }
                            String message = "banner onAdFailedToLoad"
                                    + "->reason:" + reason
                                    + " Time = " + ((a_2.a() - mLoadAdTime)) / 1000.0f;

                            ToolsLogUtils.i(TAG, message);
                            if (mBannerAdTrackListener != null)
                            mBannerAdTrackListener.onAdFailedToLoad(loadAdError, false);
                            // A view that never loaded is removed and destroyed, and the retry
                            // builds a new one. This branch neither raises the failure count nor
                            // advances mAdsIndex, so the delay stays at whatever the count already
                            // was (5 s for a fresh config) and the same config is retried until
                            // its first load succeeds.
                            if (!mIsNormalBannerFirstRequestLoaded) {
                                ToolsLogUtils.i(TAG, "normal banner load fail before first loaded, destroy");
                                if (mBannerAdView != null) {
                                    mBannerAdView.setAdListener(null);
                                    mBannerAdView.setOnPaidEventListener(null);
                                    mFrameTarget.removeView(mBannerAdView);
                                    mBannerAdView.destroy();
                                    mBannerAdView = null;
                                }
                                int d = getLoadDelayTime();
                                startAdTimer(d);
                            } else {
                                // After a first load, each refresh failure raises the config's
                                // count. For example, with a cap of 3, failures one and two retry
                                // after 10 s and 15 s, and the third moves on to the next config.
                                int x = mLoadTimes.get(mAdsIndex);
                                x = x + 1;
                                mLoadTimes.set(mAdsIndex, x);
                                ToolsLogUtils.i(TAG, "banner onAdFailedToLoad loadTimes:" + mLoadTimes.get(mAdsIndex));
                                if (mLoadTimes.get(mAdsIndex) < mMaxTryTimes.get(mAdsIndex)) {
                                    int d = getLoadDelayTime();
                                    startAdTimer(d);
                                } else {
                                    //当前广告源达到最大尝试次数
                                    BannerAdContainer curBannerContainer = getCurBannerAdContainer();
                                    if (curBannerContainer.mNormalAdView == mBannerAdView) {
                                        //将当前广告源废弃
                                        curBannerContainer.mIsDisused = true;
                                        mIsNormalBannerFirstRequestLoaded = false;
                                    }
                                    if (mBannerAdView != null) {
                                        mBannerAdView.setAdListener(null);
                                        mBannerAdView.setOnPaidEventListener(null);
                                        mBannerAdView = null;
                                    }
                                    //继续加载下一条广告ID
                                    ++mAdsIndex;
                                    int d = mLoadDelayTimes[0];
                                    if (mAdsIndex >= mAdsCount) {
                                        //已经尝试完最后一个广告
                                        mAdsIndex = 0;
                                        if (mCurRound < mRestartTimes.length) {
                                            d = mRestartTimes[mCurRound];
                                        } else {
                                            d = mRestartTimes[mRestartTimes.length-1];
                                        }
                                        ++mCurRound;
                                    }
                                    startAdTimer(d);
                                }
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            // Marks the first load done and resets the failure count, so a later
                            // refresh failure starts again at a 5 s retry.
                            mIsRequestBanner = false;
                            mIsNormalBannerFirstRequestLoaded = true;
                            //加载成功，重置对应广告尝试次数
                            mLoadTimes.set(mAdsIndex, 0);
                            String messgae = "banner onAdLoaded"
                                    + " Time = " + ((new Date().getTime() - mLoadAdTime)) / 1000.0f;
                            ToolsLogUtils.i(TAG, messgae);
                            if (mBannerAdTrackListener != null)
                            mBannerAdTrackListener.onAdLoaded(false);
                            // The view work is posted to the UI thread, while the loaded callback
                            // to AdmobAdMgr below is posted to the GL thread separately and fires
                            // on every load, refreshes included.
                            mAppActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToolsLogUtils.i(TAG, String.format("banner recv for unit id: %s !", mBannerAdView.getAdUnitId()));
                                    // Reapplies the shared layout params and records the height in
                                    // pixels for getBannerHeight.
                                    mBannerAdView.setLayoutParams(mBannerLayoutInfo);
                                    mBannerHeight = mBannerAdView.getAdSize().getHeightInPixels(mAppActivity);
                                    int v = View.GONE;
                                    if (mBannerCanShow && mBannerVisible) {
                                        v = View.VISIBLE;
                                    }

                                    // Three cases: a normal banner is showing, a native banner is
                                    // showing, or nothing is showing. Only the first one can make
                                    // this load visible at once without a new container.
                                    BannerAdContainer curBannerAdContainer = getCurBannerAdContainer();
                                    if (curBannerAdContainer != null && curBannerAdContainer.mAdType == BannerAdType.Normal) {
                                        //已经有普通横幅广告，直接mNormalAdView引用本次刷新来的广告
                                        ToolsLogUtils.i(TAG, "has Normal banner");
                                        ToolsLogUtils.i(TAG, "has Normal banner curContainer.mNormalAdView=" + curBannerAdContainer.mNormalAdView);
                                        ToolsLogUtils.i(TAG, "has Normal banner mBannerAdView=" + mBannerAdView);
                                        // A disused container is destroyed and replaced by a new
                                        // showing container around this view; otherwise this is a
                                        // refresh of the shown view, and the assignment keeps the
                                        // container pointing at mBannerAdView.
                                        if (curBannerAdContainer.mIsDisused) {
                                            //刷新广告不再延伸使用,废弃当前隐藏真正显示当前加载的新AdView
                                            ToolsLogUtils.i(TAG, "ad isDisused delete and show new banner");
                                            destroyBannerContainer(curBannerAdContainer);
                                            mBannerAdContainerList.remove(curBannerAdContainer);
                                            BannerAdContainer newBanner = buildNormalBannerContainer();
                                            newBanner.mIsShowing = true;
                                        } else {
                                            //刷新会复用广告View，直接这里刷新下最新的广告
                                            curBannerAdContainer.mNormalAdView = mBannerAdView;
                                        }
                                        mBannerAdView.setVisibility(v);

                                    } else {
                                        //还没有显示过普通横幅，直接初始化

                                        ToolsLogUtils.i(TAG, "init Normal banner");
                                        // The view stays hidden unless it becomes the first banner
                                        // shown; the return below leaves only this UI runnable.
                                        mBannerAdView.setVisibility(View.GONE);
                                        if (hasNormalBannerContainer(mBannerAdView)) {
                                            return;
                                        }
                                        // When a native banner is showing, the new normal
                                        // container waits hidden in the cache, and
                                        // nativeAdUpdateImpl swaps it in once the native banner's
                                        // display time runs out.
                                        BannerAdContainer newBannerAdContainer = buildNormalBannerContainer();
                                        if (curBannerAdContainer == null) {
                                            //判断是否是第一次加载广告，启动显示
                                            newBannerAdContainer.mIsShowing = true;
                                            mBannerAdView.setVisibility(v);
                                        }
                                    }
                                }
                            });

                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdmobAdMgr.onBannerLoadedCallback();
                                }
                            });
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });

                    // The timestamp is taken after loadAd returns and is used only for the timing
                    // logs in the callbacks.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mBannerAdView.loadAd(adRequest);
                    mLoadAdTime = new Date().getTime();
                    if (mBannerAdTrackListener != null)
                        mBannerAdTrackListener.onAdRequest(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToolsLogUtils.e(TAG, "impRequestBannerAd exception=" + ex.getMessage());
                }

            }
        });
    }

    /**
     * Each call creates its own Timer, which clears the click flag on its thread 1000 ms later, so
     * isClickAdAndJump still reads true for about a second after resume.
     */
    private static void delayResetIsClickAdAndJump() {
        ToolsLogUtils.i(TAG, "delayResetIsClickAdAndJump");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mIsClickAdAndJump = false;
            }
        }, 1000);
    }

    /**
     * Detaches listeners, removes views from the frame, destroys the SDK objects and nulls the
     * references, so a second call on the same container does nothing more. It does not remove the
     * container from mBannerAdContainerList; callers do that.
     */
    private static void destroyBannerContainer(BannerAdContainer container) {
        if (container == null) {
            return;
        }
        if (container.mNormalAdView != null) {
            container.mNormalAdView.setAdListener(null);
            container.mNormalAdView.setOnPaidEventListener(null);
            mFrameTarget.removeView(container.mNormalAdView);
            container.mNormalAdView.destroy();
            container.mNormalAdView = null;
        }

        if (container.mNativeAd != null) {
            container.mNativeAd.setOnPaidEventListener(null);
            container.mNativeAd.destroy();
            container.mNativeAd = null;
        }

        if (container.mNativeAdView != null) {
            mFrameTarget.removeView(container.mNativeAdView);
            container.mNativeAdView.destroy();
            container.mNativeAdView = null;
        }
    }

    public static boolean isClickAdAndJump() {
        return mIsClickAdAndJump;
    }

    /**
     * Always false, which matches the BOTTOM gravity set in initBannerLayoutInfo.
     */
    public static boolean getBannerIsTop() {
        return false;
    }

    /**
     * A normal banner reports the SDK's height in pixels for its ad size. A native banner reports
     * the view's laid-out height, which is 0 before the first layout pass. With no banner shown,
     * it returns mBannerHeight.
     */
    public static float getBannerHeight() {
        BannerAdContainer curBanner = getCurBannerAdContainer();
        if (curBanner == null) {
            return mBannerHeight;
        }

        if (curBanner.mNormalAdView != null) {
            return curBanner.mNormalAdView.getAdSize().getHeightInPixels(mAppActivity);
        } else if (curBanner.mNativeAdView != null) {
            return curBanner.mNativeAdView.getHeight();
        }
        return mBannerHeight;
    }

    /**
     * Stores the lifecycle gate and applies it straight away on the calling thread. A normal view
     * is paused and hidden, or resumed and shown when the banner is also wanted visible. A native
     * view goes through setNativeAdVisible so its display time keeps being counted.
     */
    public static void setBannerCanShow(boolean canShow) {
        ToolsLogUtils.i(TAG, "setBannerCanShow b=" + canShow);
        mBannerCanShow = canShow;
        BannerAdContainer container = getCurBannerAdContainer();
        if (container == null) {
            return;
        }
        AdView normalView = container.mNormalAdView;
        NativeAdView nativeAdView = container.mNativeAdView;
        if (normalView != null) {
            if (mBannerCanShow && mBannerVisible) {
                normalView.resume();
                normalView.setVisibility(View.VISIBLE);
            } else {
                normalView.pause();
                normalView.setVisibility(View.GONE);
            }
        }

        if (nativeAdView != null) {
            if (!mBannerCanShow) {
                //所有canShow=flase
                setNativeAdVisible(container, false);
            } else {
                //canShow=true的情况
                boolean visible = false;
                if (mBannerCanShow && mBannerVisible) {
                    visible = true;
                }
                setNativeAdVisible(container, visible);
            }
        }
    }

    /**
     * The flag is stored at once so later loads see it, but the view changes are posted to the UI
     * thread. The GL-thread show callback fires only when the banner actually ends up shown.
     */
    public static void setBannerVisible(final boolean visible) {
        mBannerVisible = visible;
        if (mAppActivity == null) {
            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BannerAdContainer container = AdmobBannerLibrary.getCurBannerAdContainer();
                if (container == null) {
                    return;
                }
                ToolsLogUtils.i(TAG, "setBannerVisible visible=" + visible + ", list=" + mBannerAdContainerList);
                boolean bannerShowing = false;
                if (mBannerCanShow && mBannerVisible) {
                    bannerShowing = true;
                }
                AdView normalView = container.mNormalAdView;
                NativeAdView nativeAdView = container.mNativeAdView;
                if (normalView != null) {
                    if (!bannerShowing) {
                        // Clearing any running animation first makes the GONE take effect
                        // immediately.
                        normalView.clearAnimation();
                        normalView.setVisibility(View.GONE);
                        normalView.pause();
                    } else {
                        normalView.setVisibility(View.VISIBLE);
                        normalView.resume();
                    }
                }
                if (nativeAdView != null) {
                    setNativeAdVisible(container, bannerShowing);
                }
                if (bannerShowing){
                    FunctionMgr.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            AdmobAdMgr.onBannerShowCallback();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires container.mNativeAdView to be set. While another ad from isOtherAdShowing is up, a
     * request to show only hides the banner and stops the countdown, without counting time.
     * Otherwise showing starts a new timed period and a countdown for the rest of
     * mNativeUpdateTime; for example, with 9000 ms already counted the timer gets 6000 ms. Hiding
     * adds the finished period and swaps the banner at once if the total reached the limit.
     */
    public static void setNativeAdVisible(BannerAdContainer container, boolean visible) {
        if (visible && isOtherAdShowing()) {
            //有其他广告正在显示，原生横幅先隐藏
            ToolsLogUtils.i(TAG, "setNativeAdVisible other ad isShowing");
            container.mNativeAdView.setVisibility(View.GONE);
            endNativeUpdateTimer();
            return;
        }
        boolean wasVisible = container.mNativeAdView.getVisibility() == View.VISIBLE;
        container.mNativeAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // A show call while already visible and timed first adds a_2.a() minus
            // mLastDisplayTime to mDisplayTime, so that period is not lost when the start is
            // reset.
            if (wasVisible && container.mLastDisplayTime > 0) {
                container.mDisplayTime += a_2.a() - container.mLastDisplayTime;
            }
            container.mLastDisplayTime = a_2.a();
            startNativeUpdateTimer(Math.max(0, mNativeUpdateTime - container.mDisplayTime));
            ToolsLogUtils.i(TAG, "setNativeAdVisible visible list=" + mBannerAdContainerList);
            // Showing a native banner also asks for the next ad right away; requestBannerAds
            // returns early if a native ad is already cached or a request is in flight.
            startAdTimer(0);
        } else {
            endNativeUpdateTimer();
            if (container.mLastDisplayTime > 0) {
                ToolsLogUtils.i(TAG, "setNativeAdVisible mLastDisplayTime=" + container.mLastDisplayTime);
                //累计本次显示时长
                long delta = new Date().getTime() - container.mLastDisplayTime;
                container.mLastDisplayTime = 0;
                container.mDisplayTime += delta;
                ToolsLogUtils.i(TAG, "setNativeAdVisible invisible list=" + mBannerAdContainerList);
                // For example, a banner shown for 16000 ms in total and then hidden reaches the
                // 15000 ms limit here and is replaced while off screen.
                if (container.mDisplayTime >= mNativeUpdateTime) {
                    nativeAdUpdateImpl(container);
                }
            }
        }
    }

    /**
     * Display time in milliseconds after which a shown native banner is swapped for a cached ad.
     */
    private static long mNativeUpdateTime = 15 * 1000;
    /**
     * Replaces any running countdown with one that ticks every second. If another ad appears on a
     * tick, it takes 1000 ms off the shown container's counted time, never going below 0, and
     * stops. When it runs out, it posts nativeAdUpdate to the UI thread.
     */
    private static void startNativeUpdateTimer(long delay) {
        try {
            ToolsLogUtils.i(TAG, "startNativeUpdateTimer delay=" + delay);
            endNativeUpdateTimer();
            mUpdateTimer = new CountDownTimer(delay, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    ToolsLogUtils.i(TAG, "startNativeUpdateTimer tick leftTime=" + millisUntilFinished);
                    if (isOtherAdShowing()) {
                        ToolsLogUtils.i(TAG, "startNativeUpdateTimer tick other ad show");
                        BannerAdContainer container = getCurBannerAdContainer();
                        if (container != null && container.mNativeAdView != null) {
                            //倒计时没有走完，就有高优先级广告出现
                            container.mDisplayTime = Math.max(0, container.mDisplayTime - 1000);
                        }
                        endNativeUpdateTimer();
                    }
                }

                @Override
                public void onFinish() {
                    endNativeUpdateTimer();
                    mAppActivity.runOnUiThread(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            nativeAdUpdate();
                        }
                    });
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "startNativeUpdateTimer ex=" + ex.getMessage());
        }
    }

    /**
     * Safe to call when no countdown exists; it leaves mUpdateTimer null either way.
     */
    private static void endNativeUpdateTimer() {
        try {
            if (mUpdateTimer != null) {
                mUpdateTimer.cancel();
                mUpdateTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "endNativeUpdateTimer ex=" + ex.getMessage());
        }
    }

    /**
     * True when a waterfall ad, a video ad or a native app-open ad is on screen; native banners
     * are hidden while any of them shows.
     */
    private static boolean isOtherAdShowing() {
        boolean otherShow = AdmobWaterfallContainer.isRealShowingAd()
                || AdmobVideoLibrary.isRealShowingAd()
                || AdmobAppOpenAd.isShowingNativeOpenAd();
        return otherShow;
    }

    /**
     * No method here assigns it, so nativeAdUpdateImpl shows a cached native ad at once instead of
     * through its delayed Timer branch.
     */
    private static int mUpdateDelayTime = 0;
    /**
     * Runs when the countdown ends: it adds a_2.a() minus mLastDisplayTime to the shown native
     * container's mDisplayTime and swaps the banner once the total reaches mNativeUpdateTime. It
     * does nothing when the shown banner is not native.
     */
    public static void nativeAdUpdate() {
        ToolsLogUtils.i(TAG, "nativeAdUpdate");

        BannerAdContainer container = getCurBannerAdContainer();
        if (container == null) {
            return;
        }
        if (container.mNativeAdView == null) {
            return;
        }
        long delta = a_2.a() - container.mLastDisplayTime;
        container.mDisplayTime += delta;
        if (container.mDisplayTime >= mNativeUpdateTime) {
            nativeAdUpdateImpl(container);
        }
    }

    /**
     * Takes the first cached container in list order, which is the oldest waiting load. With none
     * cached, it starts a request unless one is in flight. Otherwise it removes and destroys the
     * current banner and puts the cached one on screen: a native one through
     * initNativeBannerContainer, which inflates its view and starts its timing, and a normal one
     * by setting its view's visibility from both flags.
     */
    public static void nativeAdUpdateImpl(BannerAdContainer curContainer) {
        ToolsLogUtils.i(TAG, "nativeAdUpdateImpl curContainer=" + curContainer);
        if (curContainer == null) {
            // A null argument falls back to the shown container, so the timer path and the callers
            // that pass a container end up in the same place.
            curContainer = getCurBannerAdContainer();
        }

        BannerAdContainer targetContainer = null;
        for (BannerAdContainer item : mBannerAdContainerList) {
            if (!item.mIsShowing) {
                targetContainer = item;
                break;
            }
        }
        if (targetContainer == null) {
            if (!mIsRequestBanner) {
                ToolsLogUtils.i(TAG, "nativeAdUpdateImpl not targetContainer, request new ad");
                startAdTimer(0);
            } else {
                ToolsLogUtils.i(TAG, "nativeAdUpdateImpl not targetContainer");
            }
            return;
        }
        if (targetContainer.mAdType == BannerAdType.Native) {
            mBannerAdContainerList.remove(curContainer);
            destroyBannerContainer(curContainer);
            //有缓存的原生native广告，替换过去并显示
            targetContainer.mIsShowing = true;
            if (mUpdateDelayTime > 0) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mAppActivity.runOnUiThread(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void run() {
                                BannerAdContainer newContainer = getCurBannerAdContainer();
                                ToolsLogUtils.i(TAG, "nativeAdUpdateImpl delay and show=" + newContainer);
                                initNativeBannerContainer(newContainer);
                            }
                        });
                    }
                }, mUpdateDelayTime);
            } else {
                initNativeBannerContainer(targetContainer);
            }
        } else {
            mBannerAdContainerList.remove(curContainer);
            destroyBannerContainer(curContainer);
            //有刷新后的Normal广告，先隐藏后显示
            targetContainer.mIsShowing = true;
            boolean visible = true;
            if (!mBannerCanShow || !mBannerVisible) {
                visible = false;
            }
            targetContainer.mNormalAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancels the pending request timer and its thread, and does nothing if none is pending.
     */
    public static void endAdTimer() {
        try {
            if (mAdsTimer != null) {
                mAdsTimer.cancel();
                mAdsTimer = null;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "endAdTimer ex=" + ex.getMessage());
        }
    }

    /**
     * The single pending request timer, or null; startAdTimer always cancels the previous one
     * before making a new one.
     */
    private static Timer mAdsTimer = null;
    /**
     * Replaces any pending request timer, so at most one is scheduled. The task runs on a Timer
     * thread and posts requestBannerAds to the UI thread.
     */
    public static void startAdTimer(int delay) {
        try {
            ToolsLogUtils.i(TAG, "startAdTimer delay=" + delay);
            endAdTimer();
            mAdsTimer = new Timer();
            mAdsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task first drops its own Timer so the field is free for the reschedule
                    // below.
                    endAdTimer();
                    // Without a network connection it reschedules itself after
                    // AdmobAdMgr.getNoNetworkDelayTime(), repeating until a connection is found,
                    // without touching failure counts.
                    if (!FunctionMgr.isNetworkConnected()) {
                        ToolsLogUtils.i(TAG, "startAdTimer no network");
                        startAdTimer(AdmobAdMgr.getNoNetworkDelayTime());
                    } else {
                        // The activity is read once so a change to the field cannot leave a null
                        // between the check and the post.
                        Activity activity = mAppActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestBannerAds();
                                }
                            });
                        }
                    }
                }
            }, delay);
        }catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "startAdTimer ex=" + ex.getMessage());
        }
    }

    /**
     * Returns without requesting when there is no activity, a request is in flight, a native ad is
     * already cached, or a live normal banner exists, since that banner refreshes itself. A
     * disused normal banner does not count, so its config's successor is requested. The in-flight
     * flag is set before dispatching, and the type of the current config picks the request path.
     */
    public static void requestBannerAds() {
        if (mAppActivity == null) {
            return;
        }

        if (mIsRequestBanner) {
            return;
        }
        int nativeBannerCacheCnt = getNativeBannerCacheCount();
        int normalCount = getNormalBannerCount();
        ToolsLogUtils.i(TAG, "requestBannerAds NativeBannerCacheCnt=" + nativeBannerCacheCnt + ", normalCount=" + normalCount);
        if (nativeBannerCacheCnt > 0) {
            ToolsLogUtils.e(TAG, "requestBannerAds NativeBannerCacheCnt>0 return");
            return;
        }

        if (normalCount > 0) {
            ToolsLogUtils.e(TAG, "requestBannerAds normalCount>0 return");
            return;
        }

        if (mAdsIndex < mAdsCount) {
            mIsRequestBanner = true;
            BannerAdType curType = getCurBannerType();
            if (curType == BannerAdType.Native) {
                impRequestNativeBannerAd();
            } else {
                impRequestBannerAd();
            }
        }
    }

    /**
     * Inflates the native layout using the frame only for layout params, without attaching it,
     * fills it from the container's mNativeAd and adds it to the frame. The view must be stored on
     * the container before setNativeAdVisible, which reads it to set visibility and start timing.
     */
    private static void initNativeBannerContainer(BannerAdContainer curContainer) {
        NativeAdView nativeAdView = (NativeAdView) mAppActivity.getLayoutInflater().inflate(R.layout.ad_native_banner, mFrameTarget, false);
        populateNativeAdView(curContainer.mNativeAd, nativeAdView);
        addBannerView(nativeAdView);
        curContainer.mNativeAdView = nativeAdView;
        curContainer.mIsShowing = true;
        setNativeAdVisible(curContainer, mBannerCanShow && mBannerVisible);
    }

    /**
     * Posts to the UI thread and loads one native ad for the current config with muted video,
     * landscape media and image assets returned as drawables. The loaded ad becomes a hidden
     * cached container. The unit id is captured at request time, so paid events report the id that
     * was requested even if mAdsIndex moves on later.
     */
    private static void impRequestNativeBannerAd() {
        if (mAppActivity == null) {
            return;
        }
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToolsLogUtils.i(TAG, "impRequestNativeBannerAd");
                initBannerLayoutInfo();

                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(false)
                        .setVideoOptions(videoOptions)
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                        .build();

                String curAdsUnitID = getCurBannerAdId();
                ToolsLogUtils.i(TAG, "index=" + mAdsIndex + ", curAdsUnitID=" + curAdsUnitID);
                AdLoader adLoader = new AdLoader.Builder(mAppActivity, curAdsUnitID)
                        .withNativeAdOptions(adOptions)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            //native ad loaded callback
                            @Override
                            public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                                ToolsLogUtils.i(TAG, "Native Ads onUnifiedNativeAdLoaded!");
                                mNativeAds = nativeAd;
                                mNativeAds.setOnPaidEventListener(new OnPaidEventListener() {
                                    @Override
                                    public void onPaidEvent(@NonNull AdValue adValue) {
                                        AdmobAdMgr.onMyPaidEvent(adValue,
                                                "banner",
                                                curAdsUnitID,
                                                nativeAd.getResponseInfo(),
                                                mRevenueKeyList,
                                                mRevenueValueList);
                                    }
                                });
                                // The new container starts hidden with no view; the UI runnable
                                // below decides whether it goes on screen now or waits in the
                                // cache.
                                BannerAdContainer addNativeContainer = new BannerAdContainer();
                                addNativeContainer.mId = mBannerAdIdBase++;
                                addNativeContainer.mAdType = BannerAdType.Native;
                                addNativeContainer.mIndex = mAdsIndex;
                                addNativeContainer.mAdId = curAdsUnitID;
                                addNativeContainer.mNativeAd = nativeAd;
                                mBannerAdContainerList.add(addNativeContainer);

                                mAppActivity.runOnUiThread(new Runnable() {
                                    @SuppressLint("MissingPermission")
                                    @Override
                                    public void run() {
                                        // A showing disused normal banner is replaced at once, and
                                        // an empty slot is filled at once. Otherwise the ad waits,
                                        // unless the shown banner has already used up its display
                                        // time, for example when it was hidden with 20000 ms
                                        // counted and no cache existed then.
                                        BannerAdContainer curBannerAdContainer = getCurBannerAdContainer();
                                        if (curBannerAdContainer != null &&
                                                curBannerAdContainer.mAdType == BannerAdType.Normal
                                                && curBannerAdContainer.mIsDisused)
                                        {
                                            destroyBannerContainer(curBannerAdContainer);
                                            mBannerAdContainerList.remove(curBannerAdContainer);
                                            initNativeBannerContainer(addNativeContainer);
                                        } else if (curBannerAdContainer == null) {
                                            initNativeBannerContainer(addNativeContainer);
                                        } else {
                                            if (curBannerAdContainer.mDisplayTime >= mNativeUpdateTime) {
                                                nativeAdUpdateImpl(curBannerAdContainer);
                                            }
                                        }
                                    }
                                });


                            }

                        }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        ToolsLogUtils.i(TAG, "native banner onAdClicked");
                        mIsClickAdAndJump = true;
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        // Native failures have no first-load case: every failure raises the
                        // config's count, and with a cap of 2 the second failure in a row moves on
                        // to the next config, using the same round delays as normal banners.
                        AdmobBannerLibrary.mIsRequestBanner = false;
                        String reason = "";
                        int code = loadAdError.getCode();
                        switch (code) {
                            case 0:
                                reason = "Internal error";
                                break;
                            case 1:
                                reason = "Invalid request";
                                break;
                            case 2:
                                reason = "Network Error";
                                break;
                            case 3:
                                reason = "No fill";
                                break;
                            default:
                                break;
                        }
                        String message = "Native Ads Faild"
                                + "->reason:" + reason
                                + " Time = " + ((a_2.a() - mLoadAdTime)) / 1000.0f;

                        ToolsLogUtils.i(TAG, message);
                        if (mBannerAdTrackListener != null)
                            mBannerAdTrackListener.onAdFailedToLoad(loadAdError, true);
                        int x = mLoadTimes.get(mAdsIndex);
                        x = x + 1;
                        mLoadTimes.set(mAdsIndex, x);
                        if (mLoadTimes.get(mAdsIndex) < mMaxTryTimes.get(mAdsIndex)) {
                            int d = getLoadDelayTime();
                            startAdTimer(d);
                        } else {
                            //继续加载下一条广告ID
                            ++mAdsIndex;
                            int d = mLoadDelayTimes[0];
                            if (mAdsIndex >= mAdsCount) {
                                //已经尝试完最后一个广告
                                mAdsIndex = 0;
                                if (mCurRound < mRestartTimes.length) {
                                    d = mRestartTimes[mCurRound];
                                } else {
                                    d = mRestartTimes[mRestartTimes.length-1];
                                }
                                ++mCurRound;
                            }
                            startAdTimer(d);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        // Clears the in-flight flag and resets the failure count, so the next
                        // native failure on this config starts again at a 5 s retry.
                        mIsRequestBanner = false;
                        //加载成功，重置对应广告尝试次数
                        mLoadTimes.set(mAdsIndex, 0);
                        ToolsLogUtils.i(TAG, "Native Ads onAdLoaded!");
                        String message = "Native onAdLoaded !! "
                                + " Time = " + ((new Date().getTime() - mLoadAdTime)) / 1000.0f;
                        ToolsLogUtils.i(TAG, message);
                        if (mBannerAdTrackListener != null)
                        mBannerAdTrackListener.onAdLoaded(true);
                        FunctionMgr.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AdmobAdMgr.onBannerLoadedCallback();
                            }
                        });

                    }

                }).build();

                AdRequest request = new AdRequest.Builder().build();
                adLoader.loadAd(request);
                mLoadAdTime = new Date().getTime();

                if (mBannerAdTrackListener != null)
                mBannerAdTrackListener.onAdRequest(true);
                ToolsLogUtils.i(TAG, "requestNativeAds!");
            }
        });
    }

    /**
     * Registers the headline, call-to-action, icon and rating views with the NativeAdView and
     * fills them from the ad; setNativeAd runs last, after all views are registered. The
     * registered call-to-action view is btn_mask, which the cast requires to be a Button, while
     * native_cta_btn only shows the same text. A missing call to action or rating is made
     * INVISIBLE and keeps its space, while a missing icon is made GONE.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.native_title));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.btn_mask));
        Button callToActionView = nativeAdView.findViewById(R.id.native_cta_btn);
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.native_icon_image));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.rating_bar));

        ImageView imageView = nativeAdView.findViewById(R.id.native_image);
        MediaContent mediaContent = nativeAd.getMediaContent();
        imageView.setImageDrawable(mediaContent.getMainImage());

        ToolsLogUtils.i(TAG, "populateNativeAdView Headline=" + nativeAd.getHeadline());
        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        ToolsLogUtils.i(TAG, "populateNativeAdView CallToAction=" + nativeAd.getCallToAction());
        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            callToActionView.setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        nativeAdView.setNativeAd(nativeAd);
    }

    public static void setBannerIsTop(boolean isTop) {
    }

    private static NativeAd mNativeAds = null;

    private static FrameLayout mFrameTarget = null;
    private static FrameLayout.LayoutParams mBannerLayoutInfo = null;

    /**
     * Applies the shared bottom-center params and the current visibility before attaching the
     * view. Exceptions are logged, and the view is then left out of the frame.
     */
    private static void addBannerView(NativeAdView banner) {
        try {
            banner.setLayoutParams(mBannerLayoutInfo);
            banner.setVisibility(mBannerCanShow && mBannerVisible ? View.VISIBLE : View.GONE);
            mFrameTarget.addView(banner);
            mFrameTarget.requestLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.i(TAG, "addBannerView exception=" + ex.getMessage());
        }
    }

    /**
     * Creates the shared layout params once: wrap-content size, bottom center of the frame.
     * onDestroy clears them, so the next request creates them again.
     */
    private static void initBannerLayoutInfo() {
        if (mBannerLayoutInfo != null) {
            return;
        }
        mBannerLayoutInfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mBannerLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER;
    }

    /**
     * True whenever any container is showing, including a disused normal banner still on screen.
     */
    public static boolean getIsBannerLoaded() {
        return getCurBannerAdContainer() != null;
    }

    /**
     * Opens the lifecycle gate and starts the one-second window in which isClickAdAndJump can
     * still report a click-through.
     */
    public static void onResume() {
        setBannerCanShow(true);
        delayResetIsClickAdAndJump();
    }

    public static void onPause() {
        setBannerCanShow(false);
    }

    /**
     * Cancels both timers, destroys the in-flight normal AdView and every container, and empties
     * the list. The config lists, mAdsIndex and mCurRound are left as they are, so a later
     * initData appends to the existing configs.
     */
    public static void onDestroy() {
        endAdTimer();
        endNativeUpdateTimer();
        if (mBannerAdView != null) {
            mBannerAdView.setAdListener(null);
            mBannerAdView.setOnPaidEventListener(null);
            mFrameTarget.removeView(mBannerAdView);
            mBannerAdView.destroy();
            mBannerAdView = null;
            // The in-flight and first-load flags are reset only when a normal AdView was pending,
            // since that is the request the destroyed view belonged to.
            mIsRequestBanner = false;
            mIsNormalBannerFirstRequestLoaded = false;
        }
        for(BannerAdContainer container : mBannerAdContainerList) {
            destroyBannerContainer(container);
        }
        mBannerAdContainerList.clear();
        if (mBannerLayoutInfo != null) {
            mBannerLayoutInfo = null;
        }
    }
}

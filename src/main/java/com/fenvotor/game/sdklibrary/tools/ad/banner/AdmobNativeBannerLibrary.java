/*
 * Loads AdMob native ads through a waterfall of ad unit IDs and shows them one at a time in a
 * single shared NativeAdView laid over a game FrameLayout, swapping in a fresh ad once the current
 * one has been on screen for a set time. initData keeps only the Native units and inflates the
 * hidden view; startRequest then arms a java.util.Timer whose task checks network, foreground
 * state, a request-time floor and a pause flag before requestBannerAds starts a load on a worker
 * thread. Each loaded ad becomes a container in a shared list holding the showing ad plus waiting
 * ones, and the load callbacks show it, cache it or trigger a swap, while failures retry, advance
 * the waterfall or back off. Visibility changes and a CountDownTimer add up each container's
 * display time, and nativeAdUpdateImpl destroys the expired ad and promotes a waiting one, asking
 * for a new load when none is waiting.
 */
package com.fenvotor.game.sdklibrary.tools.ad.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.AppResources;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.TimeUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.ExceptionLogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is static, so the class drives one banner slot for the whole process, and initData
 * must run before startRequest.
 */
public class AdmobNativeBannerLibrary
{
    private static final String TAG = "BannerAdNative";
    private static Activity mAppActivity; // 当前Activity
    /**
     * Layout params for the shared view, set by initData and cleared in onDestroy.
     */
    private static FrameLayout.LayoutParams mBannerLayoutInfo = null;
    /**
     * Host frame the shared view is added to and removed from.
     */
    private static FrameLayout mFrameTarget = null;
    /**
     * Loaded ads: the showing one plus any waiting ones. A copy-on-write list lets the loader
     * callback add while other threads iterate over a snapshot without a
     * ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<AdmobBannerLibrary.BannerAdContainer> mBannerAdContainerList = new CopyOnWriteArrayList<>();

    /**
     * Waterfall of Native unit configs; mLoadTimes and mMaxTryTimes run parallel to it by index,
     * and mAdsIndex points at the unit to request next.
     */
    private static List<Pair<AdmobBannerLibrary.BannerAdType, String>> mAdsConfigs = new ArrayList<>();
    private static int mAdsCount;
    /**
     * Reset to 0 after any loaded ad and when the waterfall wraps around.
     */
    private static int mAdsIndex;
    /**
     * Start time of the current load in ms, used only to log elapsed seconds.
     */
    private static long mLoadAdTime = 0L;
    private static List<Integer> mLoadTimes = new ArrayList<>();
    private static List<Integer> mMaxTryTimes = new ArrayList<>();
    /**
     * Delay before retrying the same unit, indexed by its failure count and clamped to the last
     * entry; the single 0 means immediate retries.
     */
    private static int[] mLoadDelayTimes = new int[] {
            0
    };
    private static Timer mAdsTimer;
    /**
     * Attempts per unit before the waterfall moves to the next one.
     */
    private static int mNativeAdTryTimes = 1;
    /**
     * Back-off after a full pass over every unit fails, indexed by mFailLoadRound and clamped to
     * the last entry, so the fourth and later rounds wait 60000 ms.
     */
    private static int[] mRestartTimes = new int[] {
            10000, 20000, 30000, 60000
    };
    /**
     * Counts consecutive full failed passes; onAdLoaded resets it to 0.
     */
    private static int mFailLoadRound = 0;
    /**
     * Next id handed to a loaded container, incremented once per loaded ad.
     */
    private static int mBannerAdIdBase = 0;

    private static AdView mBannerAdView = null;
    /**
     * Visibility the host last asked for; setNativeBannerVisibleImpl reads it.
     */
    private static boolean mBannerVisible = false;
    private static float mBannerHeight = 0.0F;

    private static NativeAd mNativeAds = null; // 原生广告数据对象
    /**
     * Inflated once and reused: each shown ad repopulates it, and the pulse animations live on it
     * rather than on a container.
     */
    private static NativeAdView mNativeAdView = null; // 原生广告显示View
    /**
     * True while a load is in flight; cleared in onAdFailedToLoad and onAdLoaded, and checked by
     * requestBannerAds and nativeAdUpdateImpl.
     */
    private static boolean mIsRequestBanner = false;
    /**
     * Ms of on-screen time after which the showing ad is replaced; initData may override the 15000
     * default.
     */
    private static long mNativeUpdateTime = 15000L;
    /**
     * Delay in ms between removing the old ad and showing the next during a rotation; 0 shows it
     * at once.
     */
    private static int mUpdateDelayTime = 0;
    /**
     * Countdown to the next rotation while the banner is visible.
     */
    private static CountDownTimer mUpdateTimer;
    private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;

    /**
     * Passed along with each paid event to AdmobAdMgr.
     */
    private static String mRevenueValueList = "";

    /**
     * Earliest wall-clock ms at which the timer task may load; only startAdTimer raises it.
     */
    private static long mRequestLimitTime = 0L;
    /**
     * Makes startRequest one-shot until onDestroy clears it.
     */
    private static boolean mHasStartRequest = false;
    /**
     * When true, timer attempts reschedule every 5000 ms instead of loading.
     */
    private static boolean mPauseRequestAd = false;

    /**
     * Gives the view the caller-supplied layout params and adds it to the game frame; an exception
     * such as a null frame is logged and swallowed, leaving the view unattached.
     */
    private static void addBannerView(NativeAdView adView)
    {
        try
        {
            adView.setLayoutParams(mBannerLayoutInfo); // 设置要显示的位置和层级
            mFrameTarget.addView(adView); // 添加到游戏主画面
            mFrameTarget.requestLayout();
        }
        catch(Exception ex)
        {
            ToolsLogUtils.i(TAG, "addBannerView exception="+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Releases a container's ad: stops the pulse animations on the shared view, detaches the
     * revenue listener, destroys the NativeAd and nulls the field so a second call does nothing.
     * The container stays in mBannerAdContainerList; nativeAdUpdateImpl and onDestroy remove or
     * clear it themselves.
     */
    private static void destroyBannerContainer(AdmobBannerLibrary.BannerAdContainer container)
    {
        if(container == null)
        {
            return;
        }

        if(container.mNativeAd != null)
        {
            endBreathAnim(container);
            container.mNativeAd.setOnPaidEventListener(null);
            container.mNativeAd.destroy();
            container.mNativeAd = null;
        }
    }

    /**
     * Clears the animations startBreathAnim put on the icon, arrow and CTA views. Those live on
     * the shared view, so the container argument is only checked for null.
     */
    private static void endBreathAnim(AdmobBannerLibrary.BannerAdContainer container)
    {
        if (container == null || mNativeAdView == null || mAppActivity == null)
        {
            return;
        }

        ArrayList<View> animViews = new ArrayList<View>();
        animViews.add(mNativeAdView.findViewById(AppResources.id.native_icon_image));
        animViews.add(mNativeAdView.findViewById(AppResources.id.native_img_arrow));
        animViews.add(mNativeAdView.findViewById(AppResources.id.native_cta_btn));
        for(View view : animViews)
        {
            view.clearAnimation();
        }
    }

    /**
     * Cancels the pending request timer. It is also called from inside that timer's own task,
     * where cancelling lets the running task finish but drops the Timer so startAdTimer can build
     * a new one.
     */
    public static void endAdTimer()
    {
        try
        {
            if(mAdsTimer != null)
            {
                mAdsTimer.cancel();
                mAdsTimer = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionLogUtils.logException(ex, new StringBuilder("endAdTimer ex="), TAG);
        }
    }

    /**
     * Stops the display countdown so onFinish will not trigger a rotation; nulling the field marks
     * that no countdown is running.
     */
    private static void endNativeUpdateTimer()
    {
        try
        {
            if (mUpdateTimer != null)
            {
                mUpdateTimer.cancel();
                mUpdateTimer = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionLogUtils.logException(ex, new StringBuilder("endNativeUpdateTimer ex="), TAG);
        }
    }

    /**
     * Returns the first container flagged as showing, or null before anything has been shown;
     * nativeAdUpdateImpl removes the old showing container before flagging its replacement.
     */
    private static AdmobBannerLibrary.BannerAdContainer getCurBannerAdContainer()
    {
        for(AdmobBannerLibrary.BannerAdContainer container:mBannerAdContainerList)
        {
            if(container.mIsShowing)
            {
                return container;
            }
        }

        return null;
    }

    /**
     * These read the unit at mAdsIndex, so callers must keep the index below mAdsCount;
     * requestBannerAds checks this before a load.
     */
    private static String getCurBannerAdId()
    {
        return mAdsConfigs.get(mAdsIndex).second;
    }

    private static AdmobBannerLibrary.BannerAdType getCurBannerType()
    {
        return mAdsConfigs.get(mAdsIndex).first;
    }

    /**
     * True if any container is still usable: it waits unshown, or it is showing but has been on
     * screen less than mNativeUpdateTime. Example with the 15000 ms default: a showing ad at 14000
     * ms and no cache gives true, at 15000 ms false.
     */
    public static boolean getIsBannerLoaded()
    {
        for(AdmobBannerLibrary.BannerAdContainer container:mBannerAdContainerList)
        {
            if(!container.mIsShowing || container.mDisplayTime < mNativeUpdateTime)
            {
               return true;
            }
        }

        return false;
    }

    /**
     * Picks the retry delay for the current unit from its failure count, clamped to the table's
     * last entry. With the one-entry table {0}, a count of 3 is past the end, so index 0 is used
     * and the retry starts at once.
     */
    private static int getLoadDelayTime()
    {
        int loadTime = mLoadTimes.get(mAdsIndex);
        return loadTime < mLoadDelayTimes.length?mLoadDelayTimes[loadTime]:mLoadDelayTimes[mLoadDelayTimes.length-1];
    }

    /**
     * Counts loaded ads waiting to be shown; requestBannerAds skips loading while this is
     * non-zero.
     */
    private static int getNativeBannerCacheCount()
    {
        int size = 0;
        for (AdmobBannerLibrary.BannerAdContainer container : mBannerAdContainerList)
        {
            if (!container.mIsShowing)
            {
                size++;
            }
        }

        return size;
    }

    /**
     * Builds and fires one AdLoader request on a new thread for the unit at mAdsIndex. The
     * loaded-ad callback wraps the ad in a container, resets the waterfall to index 0 and decides
     * on the UI thread whether to show it; onAdFailedToLoad clears the busy flag and schedules the
     * next attempt; onAdLoaded resets the retry counters. Track-listener events and manager
     * callbacks are posted to the GL thread.
     */
    private static void impRequestNativeBannerAd()
    {
        if(mAppActivity == null)
        {
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ToolsLogUtils.i(TAG, "impRequestNativeBannerAd");

                // Video assets start muted.
                VideoOptions videoOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                            .setReturnUrlsForImageAssets(false) // 由SDK加载图片，NativeAd.Image中返回绘图对象而非仅URL
                            .setVideoOptions(videoOptions)
                            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE) // 设置媒体宽高比为横向
                            .build();

                // Captured as final so the paid-event listener and the container record the unit
                // this request used, even if mAdsIndex moves before the callbacks run.
                final String curAdsUnitID = getCurBannerAdId();
                ToolsLogUtils.i(TAG, "index="+getAdsIndex()+", curAdsUnitID="+curAdsUnitID);

                AdLoader adLoader = new AdLoader.Builder(getAppActivity(), curAdsUnitID)
                            .withNativeAdOptions(adOptions)
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener()
                            {
                                @Override
                                public void onNativeAdLoaded(@NonNull NativeAd nativeAd)
                                {
                                    ToolsLogUtils.i(TAG, "Native Ads onUnifiedNativeAdLoaded!");
                                    // Keeps the latest ad in mNativeAds; the container below holds
                                    // its own reference, which is the one shown and later
                                    // destroyed.
                                    setNativeAds(nativeAd);

                                    // Each paid event forwards revenue tagged native/banner with
                                    // this unit ID and the ad's response info.
                                    nativeAd.setOnPaidEventListener(new OnPaidEventListener()
                                    {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue)
                                        {
                                            AdmobAdMgr.onMyPaidEvent(adValue, "native", "banner", curAdsUnitID, nativeAd.getResponseInfo(), getRevenueValueList());
                                        }
                                    });

                                    // Each loaded ad takes the next id from the counter; the third
                                    // loaded ad gets id 2.
                                    AdmobBannerLibrary.BannerAdContainer container = new AdmobBannerLibrary.BannerAdContainer();
                                    int index = getBannerAdIdBase();
                                    setBannerAdIdBase(index + 1);
                                    container.mId = index;
                                    container.mAdType = AdmobBannerLibrary.BannerAdType.Native;
                                    container.mIndex = getAdsIndex();
                                    container.mAdId = curAdsUnitID;
                                    container.mNativeAd = nativeAd;
                                    // A loaded ad sends the next request back to the first unit of
                                    // the waterfall.
                                    setAdsIndex(0);

                                    // Added before the UI-thread decision so the swap logic below
                                    // finds it as a waiting container.
                                    getBannerAdContainerList().add(container);
                                    getAppActivity().runOnUiThread(new Runnable()
                                    {
                                        @SuppressLint("MissingPermission")
                                        @Override
                                        public void run()
                                        {
                                            // Three cases: a disused Normal-type container on show
                                            // is dropped and the new ad shown; nothing on show,
                                            // the new ad is shown; the showing ad has used up its
                                            // display time, so nativeAdUpdateImpl swaps in the
                                            // first waiting container. Otherwise the new ad stays
                                            // cached for the next rotation.
                                            AdmobBannerLibrary.BannerAdContainer curBannerAdContainer = getCurAdContainer();
                                            if(curBannerAdContainer != null && curBannerAdContainer.mAdType == AdmobBannerLibrary.BannerAdType.Normal && curBannerAdContainer.mIsDisused)
                                            {
                                                getBannerAdContainerList().remove(curBannerAdContainer);
                                                showBannerContainer(container);
                                            }
                                            else if(curBannerAdContainer == null)
                                            {
                                                showBannerContainer(container);
                                            }
                                            else if(curBannerAdContainer.mDisplayTime >= getNativeUpdateTime())
                                            {
                                                nativeAdUpdateImpl(curBannerAdContainer);
                                            }
                                        }
                                    });
                                }
                            }).withAdListener(new AdListener()
                            {
                                @Override
                                public void onAdClicked()
                                {
                                    super.onAdClicked();

                                    ToolsLogUtils.i(TAG, "native banner onAdClicked");
                                    AdmobBannerLibrary.setIsClickAdAndJump(true);
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError errorCode)
                                {
                                    // Cleared first so the timer-driven request scheduled below is
                                    // not blocked in requestBannerAds.
                                    setIsRequestBanner(false);

                                    String reason = "";
                                    // Maps the common error codes to a log label; other codes
                                    // leave the label empty.
                                    switch (errorCode.getCode())
                                    {
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                        {
                                            reason = "Internal error";
                                            break;
                                        }
                                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                        {
                                            reason = "Invalid request";
                                            break;
                                        }
                                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                        {
                                            reason = "Network Error";
                                            break;
                                        }
                                        case AdRequest.ERROR_CODE_NO_FILL:
                                        {
                                            reason = "No fill";
                                            break;
                                        }
                                    }
                                    // Logs seconds since the request started, then restarts the
                                    // clock.
                                    ToolsLogUtils.i(TAG, "Native Ads Faild->reason:" + reason + " Time = " + (TimeUtils.getCurrentTime() - getLoadAdTime()) / 1000.0f);
                                    setLoadAdTime(new Date().getTime());

                                    FunctionMgr.runOnGLThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            AdmobBannerAdTrackListener trackListener = getBannerAdTrackListener();
                                            if(trackListener != null)
                                            {
                                                trackListener.onAdFailedToLoad(errorCode, true);
                                            }
                                        }
                                    });

                                    // Counts this failure against the current unit. With
                                    // mNativeAdTryTimes at 1 the count reaches the limit on the
                                    // first failure, so the else branch moves to the next unit.
                                    getLoadTimes().set(getAdsIndex(), ((Integer) getLoadTimes().get(getAdsIndex())).intValue() + 1);
                                    if(((Integer) getLoadTimes().get(getAdsIndex())).intValue() < ((Integer) getMaxTryTimes().get(getAdsIndex())).intValue())
                                    {
                                        startAdTimer(getCurLoadDelay());
                                    }
                                    else
                                    {
                                        // Moving on uses the first load delay; past the last unit
                                        // the index wraps to 0 and the delay comes from
                                        // mRestartTimes by round. Example with two units: failures
                                        // on unit 0 then unit 1 wrap with 10000 ms, the next full
                                        // failed pass waits 20000, then 30000, then 60000 from the
                                        // fourth pass on.
                                        setAdsIndex(getAdsIndex()+1);
                                        int delayMillis = getLoadDelayTimes()[0];
                                        if(getAdsIndex() >= getAdsCount())
                                        {
                                            setAdsIndex(0);
                                            delayMillis = getFailLoadRound() < getRestartTimes().length?getRestartTimes()[getFailLoadRound()]:getRestartTimes()[getRestartTimes().length-1];
                                            setFailLoadRound(getFailLoadRound()+1);
                                        }
                                        startAdTimer(delayMillis);
                                    }
                                }

                                @Override
                                public void onAdLoaded()
                                {
                                    super.onAdLoaded();

                                    setIsRequestBanner(false);
                                    // Clears the failure count at the current index and the round
                                    // counter, so the next full failed pass backs off from 10000
                                    // ms again.
                                    getLoadTimes().set(getAdsIndex(), 0);
                                    setFailLoadRound(0);

                                    ToolsLogUtils.i(TAG, "Native Ads onAdLoaded!");
                                    ToolsLogUtils.i(TAG, "Native onAdLoaded !!  Time = " + (new Date().getTime() - getLoadAdTime()) / 1000.0f);
                                    setLoadAdTime(new Date().getTime());

                                    FunctionMgr.runOnGLThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            AdmobBannerAdTrackListener trackListener = getBannerAdTrackListener();
                                            if(trackListener != null)
                                            {
                                                trackListener.onAdLoaded(true);
                                            }

                                            AdmobAdMgr.onBannerLoadedCallback();
                                        }
                                    });
                                }
                            }).build();

                // The clock starts once loadAd is issued, so the elapsed times logged in the
                // callbacks measure from here.
                adLoader.loadAd(new AdRequest.Builder().build());
                setLoadAdTime(new Date().getTime());
                FunctionMgr.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AdmobBannerAdTrackListener trackListener = getBannerAdTrackListener();
                        if(trackListener != null)
                        {
                            trackListener.onAdRequest(true);
                        }
                    }
                });
                ToolsLogUtils.i(TAG, "requestNativeAds!");
            }
        }).start();
    }

    /**
     * Keeps only the Native entries, appending each to three index-aligned lists: unit config,
     * failure count starting at 0, and retry limit. Example: [Normal A, Native B, Native C] yields
     * configs [B, C] and mAdsCount 2. With no Native entry on first use, mAdsCount stays 0 and
     * requestBannerAds does not load.
     */
    private static void initAdsConfig(List<Pair<AdmobBannerLibrary.BannerAdType, String>> adsList)
    {
        for(int i=0; i<adsList.size(); i++)
        {
            Pair<AdmobBannerLibrary.BannerAdType, String> pair = adsList.get(i);
            if(pair.first == AdmobBannerLibrary.BannerAdType.Native)
            {
                mAdsConfigs.add(pair);
                mLoadTimes.add(0);
                mMaxTryTimes.add(mNativeAdTryTimes);
            }
        }

        if(mAdsConfigs.size() > 0)
        {
            mAdsIndex = 0;
            mAdsCount = mAdsConfigs.size();

            ToolsLogUtils.i(TAG, "initAdsConfig mAdsConfigs="+mAdsConfigs);
        }
    }

    /**
     * Stores the host activity, frame, layout and listener, then builds the waterfall and the
     * hidden shared view; requests and the view depend on the activity and frame set here.
     */
    public static void initData(Activity activity, FrameLayout frameLayout, FrameLayout.LayoutParams layoutInfo, List<Pair<AdmobBannerLibrary.BannerAdType, String>> adsList, AdmobBannerAdTrackListener listener, long nativeUpdateTime)
    {
        mAppActivity = activity;
        mFrameTarget = frameLayout;
        mBannerLayoutInfo = layoutInfo;
        mBannerAdTrackListener = listener;
        mNativeUpdateTime = nativeUpdateTime;

        initAdsConfig(adsList);
        initNativeAdView();
    }

    /**
     * Keeps the current mNativeUpdateTime, 15000 ms unless an earlier call changed it.
     */
    public static void initData(Activity activity, FrameLayout frameLayout, FrameLayout.LayoutParams layoutInfo, List<Pair<AdmobBannerLibrary.BannerAdType, String>> adsList, AdmobBannerAdTrackListener listener)
    {
        initData(activity, frameLayout, layoutInfo, adsList, listener, mNativeUpdateTime);
    }

    /**
     * Inflates the banner layout, attaches it to the frame through addBannerView with the caller's
     * params, and hides it until an ad is shown; while the view exists a repeat call does nothing.
     */
    private static void initNativeAdView()
    {
        if (mNativeAdView != null)
        {
            return;
        }

        ToolsLogUtils.i(TAG, "initNativeAdView");
        // Inflated against the frame without attaching, so addBannerView can apply
        // mBannerLayoutInfo before adding it.
        NativeAdView bannerView = (NativeAdView)mAppActivity.getLayoutInflater().inflate(AppResources.layout.ad_native_banner_2, mFrameTarget, false); // 获取广告View
        addBannerView(bannerView);
        mNativeAdView = bannerView;
        mNativeAdView.setVisibility(View.GONE);
    }

    /**
     * Shows a container's ad in the shared view: recreates the view if onDestroy cleared it, fills
     * in the assets, marks the container as showing, starts the pulse animations and asks
     * AdmobBannerLibrary to reapply visibility. The container's mNativeAd must be non-null.
     */
    private static void initNativeBannerContainer(AdmobBannerLibrary.BannerAdContainer container)
    {
        if(mNativeAdView == null)
        {
            ToolsLogUtils.e(TAG, "initNativeBannerContainer mNativeAdView is null");
            initNativeAdView();
        }

        populateNativeAdView(container.mNativeAd, mNativeAdView); // 填充广告的View数据
        container.mIsShowing = true;
        startBreathAnim(container);

        AdmobBannerLibrary.updateBannerVisible();
    }

    public static boolean isPauseRequestAd()
    {
        return mPauseRequestAd;
    }

    /**
     * Run when the display countdown ends: adds the time since the banner was last made visible to
     * the showing container and rotates once the total reaches mNativeUpdateTime. Example: 6000 ms
     * already counted plus 9100 ms since last shown gives 15100, past 15000, so a swap is
     * attempted with withTimer true.
     */
    public static void nativeAdUpdate()
    {
        ToolsLogUtils.i(TAG, "nativeAdUpdate");
        AdmobBannerLibrary.BannerAdContainer curContainer = getCurBannerAdContainer();
        if(curContainer != null)
        {
            long timeSpan = TimeUtils.getCurrentTime()-curContainer.mLastDisplayTime;
            curContainer.mDisplayTime += timeSpan;

            if(curContainer.mDisplayTime >= mNativeUpdateTime)
            {
                nativeAdUpdateImpl(curContainer, true);
            }
        }
    }

    public static void nativeAdUpdateImpl(AdmobBannerLibrary.BannerAdContainer curContainer)
    {
        nativeAdUpdateImpl(curContainer, false);
    }

    /**
     * Replaces the showing ad with the first waiting one. With no waiting ad it starts an
     * immediate request unless one is in flight and keeps the current ad; with withTimer it also
     * asks AdmobBannerLibrary to reapply visibility.
     */
    public static void nativeAdUpdateImpl(AdmobBannerLibrary.BannerAdContainer curContainer, boolean withTimer)
    {
        ToolsLogUtils.i(TAG, "nativeAdUpdateImpl curContainer="+curContainer+", canSwitch="+withTimer);
        // A null argument falls back to whichever container is showing.
        if(curContainer == null)
        {
            curContainer = getCurBannerAdContainer();
        }

        AdmobBannerLibrary.BannerAdContainer targetContainer = null;
        for(AdmobBannerLibrary.BannerAdContainer container:mBannerAdContainerList)
        {
            if(!container.mIsShowing)
            {
                targetContainer = container;
                break;
            }
        }

        if(targetContainer == null)
        {
            if(!mIsRequestBanner)
            {
                ToolsLogUtils.i(TAG, "nativeAdUpdateImpl not targetContainer, request new ad");
                startAdTimer(0L);
            }
            else
            {
                ToolsLogUtils.i(TAG, "nativeAdUpdateImpl not targetContainer");
            }

            if(withTimer)
            {
                AdmobBannerLibrary.updateBannerVisible();
            }

            return;
        }

        // The old container leaves the list and its ad is destroyed before the replacement is
        // flagged, so getCurBannerAdContainer then finds only the replacement.
        mBannerAdContainerList.remove(curContainer);
        destroyBannerContainer(curContainer);
        targetContainer.mIsShowing = true;

        // A positive mUpdateDelayTime defers showing by that many ms on a one-off Timer and looks
        // the container up again on the UI thread; at 0 the replacement is shown straight away.
        if (mUpdateDelayTime > 0)
        {
            Timer delayTimer = new Timer();
            delayTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    getAppActivity().runOnUiThread(new Runnable()
                    {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run()
                        {
                            AdmobBannerLibrary.BannerAdContainer container = AdmobNativeBannerLibrary.getCurAdContainer();
                            ToolsLogUtils.i(TAG, "nativeAdUpdateImpl delay and show=" + container);
                            showBannerContainer(container);
                        }
                    });
                }
            }, mUpdateDelayTime);
        }
        else
        {
            initNativeBannerContainer(targetContainer);
        }
    }

    /**
     * Stops both timers, destroys every loaded ad and empties the list, then detaches and destroys
     * the shared view. Clearing mHasStartRequest lets startRequest run again; the waterfall lists
     * and mAppActivity are kept.
     */
    public static void onDestroy()
    {
        endAdTimer();
        endNativeUpdateTimer();
        mHasStartRequest = false;

        for(AdmobBannerLibrary.BannerAdContainer container:mBannerAdContainerList)
        {
            destroyBannerContainer(container);
        }

        mBannerAdContainerList.clear();

        if (mBannerLayoutInfo != null)
        {
            mBannerLayoutInfo = null;
        }

        if(mNativeAdView != null)
        {
            mFrameTarget.removeView(mNativeAdView);
            mNativeAdView.destroy();
            mNativeAdView = null;
        }
    }

    public static void onPause()
    {

    }

    public static void onResume()
    {

    }

    /**
     * While paused, the timer task and requestBannerAds reschedule every 5000 ms instead of
     * loading; the ad on show is left as is.
     */
    public static void pauseRequestAd()
    {
        ToolsLogUtils.i(TAG, "pauseRequestAd");
        mPauseRequestAd = true;
    }

    /**
     * Fills the shared view from one ad. btn_mask is registered as the call-to-action click target
     * and must be a Button, while native_cta_btn is a separate Button given the same text; the
     * icon ImageView shows the ad's main media image.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView)
    {
        // 设置标题、CallToAction(CTA)和评分的View
        adView.setHeadlineView(adView.findViewById(AppResources.id.native_title));
        adView.setCallToActionView(adView.findViewById(AppResources.id.btn_mask));
        Button ctaView = (Button) adView.findViewById(AppResources.id.native_cta_btn);
        adView.setStarRatingView(adView.findViewById(AppResources.id.rating_bar));

        ImageView iconView = (ImageView) adView.findViewById(AppResources.id.native_icon_image);
        Drawable mainDrawable = nativeAd.getMediaContent().getMainImage();
        iconView.setImageDrawable(mainDrawable);

        ToolsLogUtils.i(TAG, "populateNativeAdView Headline="+nativeAd.getHeadline());
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ToolsLogUtils.i(TAG, "populateNativeAdView CallToAction="+nativeAd.getCallToAction());
        // A missing call to action hides the click target with INVISIBLE, which keeps its layout
        // space; the star rating is handled the same way below.
        if(nativeAd.getCallToAction() == null)
        {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            ctaView.setText(nativeAd.getCallToAction());
        }

        // Runs only if an icon view has been registered on the NativeAdView; native_icon_image is
        // filled above without being registered as one.
        if(adView.getIconView() != null)
        {
            if(nativeAd.getIcon() == null)
            {
                adView.getIconView().setVisibility(View.GONE);
            }
            else
            {
                ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        if(nativeAd.getStarRating() == null)
        {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        }
        else
        {
            ((RatingBar)adView.getStarRatingView()).setRating((float)nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // The ad is bound last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Runs on the timer thread. Without an activity it retries in 10000 ms; while a load is in
     * flight or a waiting ad exists it returns without rescheduling, since failure callbacks, a
     * later show or a rotation start the timer again; while paused it retries in 5000 ms.
     * Otherwise it flags a load and starts one for the unit at mAdsIndex.
     */
    private static void requestBannerAds()
    {
        if(mAppActivity == null)
        {
            ToolsLogUtils.i(TAG, "requestBannerAds mAppActivity=null delay 10s");
            startAdTimer(10000);
            return;
        }

        if(mIsRequestBanner)
        {
            return;
        }

        int NativeBannerCacheCnt = getNativeBannerCacheCount();
        ToolsLogUtils.i(TAG, "requestBannerAds NativeBannerCacheCnt="+ NativeBannerCacheCnt);
        if (NativeBannerCacheCnt > 0)
        {
            ToolsLogUtils.e(TAG, "requestBannerAds NativeBannerCacheCnt>0 return");
            return;
        }

        if(mPauseRequestAd)
        {
            startAdTimer(5000);
            return;
        }

        if(mAdsIndex < mAdsCount)
        {
            // Set before the worker thread starts so a second timer firing cannot issue an
            // overlapping load.
            mIsRequestBanner = true;

            AdmobBannerLibrary.BannerAdType adsType = getCurBannerType();
            if (adsType == AdmobBannerLibrary.BannerAdType.Native)
            {
                impRequestNativeBannerAd();
            }
        }
    }

    /**
     * Only clears the flag; the 5000 ms polling started while paused picks up the next load.
     */
    public static void resumeRequestAd()
    {
        ToolsLogUtils.i(TAG, "resumeRequestAd");
        mPauseRequestAd = false;

    }

    /**
     * Applies mBannerVisible to the shared view on the UI thread; a showing container and a
     * non-null view are required, which setNativeBannerVisible checks. When another ad is on
     * screen the banner is hidden and its countdown stopped without adding any display time.
     */
    public static void setNativeBannerVisibleImpl()
    {
        AdmobBannerLibrary.BannerAdContainer container = getCurBannerAdContainer();
        if(mBannerVisible && AdmobBannerLibrary.isOtherAdShowing())
        {
            ToolsLogUtils.i(TAG, "setNativeBannerVisibleImpl other ad isShowing");
            mNativeAdView.setVisibility(View.GONE);
            endNativeUpdateTimer();
            return;
        }

        mNativeAdView.setVisibility(mBannerVisible ? View.VISIBLE : View.GONE);
        ToolsLogUtils.i(TAG, "setNativeBannerVisibleImpl visible=" + mBannerVisible);
        if (mBannerVisible)
        {
            // Starts a new visible stretch and counts down the remaining display time plus 100 ms,
            // so the total is past the limit when nativeAdUpdate checks. Example: limit 15000 and
            // 6000 already shown gives 9100 ms; an ad at 15100 or more gets 0.
            container.mLastDisplayTime = TimeUtils.getCurrentTime();

            long leftTime = Math.max(0, mNativeUpdateTime - container.mDisplayTime + 100L);
            startNativeUpdateTimer(leftTime);

            ToolsLogUtils.i(TAG, "setNativeBannerVisibleImpl visible list="+mBannerAdContainerList);
            // Each show also fires the request timer at once, so an ad is loaded if none is
            // waiting.
            startAdTimer(0);
        }
        else
        {
            endNativeUpdateTimer();
            // Hiding adds the time since the banner was last made visible and zeroes the start
            // mark, so a repeated hide does not count the same stretch twice; if the total has
            // reached the limit the ad is swapped while hidden.
            if(container.mLastDisplayTime > 0)
            {
                ToolsLogUtils.i(TAG, "setNativeBannerVisibleImpl mLastDisplayTime="+container.mLastDisplayTime);
                long timeSpan = new Date().getTime()-container.mLastDisplayTime;
                container.mLastDisplayTime = 0;
                container.mDisplayTime += timeSpan;


                ToolsLogUtils.i(TAG, "setNativeBannerVisibleImpl invisible list="+mBannerAdContainerList);
                if(container.mDisplayTime >= mNativeUpdateTime)
                {
                    nativeAdUpdateImpl(container);
                }
            }
        }
    }

    /**
     * Records the wanted visibility first, even with no activity or shown ad, so later calls to
     * setNativeBannerVisibleImpl use it. The UI-thread work runs only once a container is showing
     * and the view exists, and a show also reports the banner show callback on the GL thread.
     */
    public static void setNativeBannerVisible(final boolean visible)
    {
        mBannerVisible = visible;

        if(mAppActivity == null)
        {
            return;
        }

        mAppActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(getCurAdContainer() == null)
                {
                    return;
                }

                ToolsLogUtils.i(TAG, "setBannerVisible visible="+ visible+", list="+getBannerAdContainerList());
                if (getNativeAdView() != null)
                {
                    setNativeBannerVisibleImpl();
                    if (visible)
                    {
                        // 回调展示横幅广告
                        FunctionMgr.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AdmobAdMgr.onBannerShowCallback();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Schedules one request attempt after delayTime ms, replacing any pending one.
     * mRequestLimitTime only moves forward, so a shorter delay cannot undercut an earlier
     * back-off: startAdTimer(10000) at t=0 sets the floor to 10000, and startAdTimer(0) at t=2000
     * fires at once, finds the floor ahead and reschedules for the remaining 8000 ms.
     */
    public static void startAdTimer(long delayTime)
    {
        try
        {
            ToolsLogUtils.i(TAG, "startAdTimer delay=" + delayTime);
            mRequestLimitTime = Math.max(new Date().getTime()+delayTime, mRequestLimitTime);

            endAdTimer();

            mAdsTimer = new Timer();
            mAdsTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task first drops its own Timer; each branch below then arms a fresh one
                    // or loads. Without network it waits the manager's no-network delay, in the
                    // background it polls every 10000 ms, and while paused every 5000 ms.
                    endAdTimer();

                    if (!FunctionMgr.isNetworkConnected())
                    {
                        ToolsLogUtils.i(TAG, "startAdTimer no network");
                        startAdTimer(AdmobAdMgr.getNoNetworkDelayTime());
                    }
                    else if (!AdmobWaterfallContainer.isAppForeground())
                    {
                        startAdTimer(10000L);
                    }
                    else if (getRequestLimitTime() > TimeUtils.getCurrentTime())
                    {
                        ToolsLogUtils.i(TAG, "startAdTimer limit time");
                        startAdTimer(getRequestLimitTime() - new Date().getTime());
                    }
                    else
                    {
                        if (getPauseRequestAd())
                        {
                            ToolsLogUtils.i(TAG, "startAdsTimer pauseRequestAd");
                            startAdTimer(5000);
                        }
                        else
                        {
                            requestBanner();
                        }
                    }
                }
            }, delayTime);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionLogUtils.logException(ex, new StringBuilder("startAdTimer ex="), TAG);
        }
    }

    /**
     * Starts endless 600 ms pulses on the shared view, each reversing on repeat: the arrow shrinks
     * to 90% width while sliding from -24% to +6% of its own width, the main image scales to 95%
     * and the CTA button to 90% about their centres. A repeat count of -1 is Animation.INFINITE,
     * so they run until endBreathAnim clears them.
     */
    private static void startBreathAnim(AdmobBannerLibrary.BannerAdContainer container)
    {
        if (container == null || mNativeAdView == null || mAppActivity == null)
        {
            return;
        }

        View arrowImg = mNativeAdView.findViewById(AppResources.id.native_img_arrow);
        Animation scaleAnim = new ScaleAnimation(1f, 0.9f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(600);
        scaleAnim.setRepeatCount(-1);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        Animation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.24f,
                Animation.RELATIVE_TO_SELF, 0.06f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        transAnim.setDuration(600);
        transAnim.setRepeatCount(-1);
        transAnim.setRepeatMode(Animation.REVERSE);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnim);
        animationSet.addAnimation(transAnim);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        arrowImg.startAnimation(animationSet);

        View mediaView = mNativeAdView.findViewById(AppResources.id.native_icon_image);
        Animation animation2 = new ScaleAnimation(1f, 0.95f, 1f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(600);
        animation2.setRepeatCount(-1);
        animation2.setRepeatMode(Animation.REVERSE);
        animation2.setInterpolator(new AccelerateDecelerateInterpolator());
        mediaView.startAnimation(animation2);

        View ctaBtn = mNativeAdView.findViewById(AppResources.id.native_cta_btn);
        Animation animation3 = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation3.setDuration(600);
        animation3.setRepeatCount(-1);
        animation3.setRepeatMode(Animation.REVERSE);
        animation3.setInterpolator(new AccelerateDecelerateInterpolator());
        ctaBtn.startAnimation(animation3);
    }

    /**
     * Replaces any running countdown with one of delayTime ms ticking each second; onFinish runs
     * nativeAdUpdate on the UI thread to rotate the ad. If another ad is on screen at a tick, the
     * showing container's display time drops by 1000 ms, floored at 0, and the countdown is
     * cancelled, so no rotation fires until setNativeBannerVisibleImpl starts a new one.
     */
    private static void startNativeUpdateTimer(long delayTime)
    {
        try
        {
            ToolsLogUtils.i(TAG, "startNativeUpdateTimer delay=" + delayTime);
            endNativeUpdateTimer();

            mUpdateTimer = new CountDownTimer(delayTime, 1000L)
            {
                @Override
                public void onFinish()
                {
                    cancelNativeUpdateTimer();

                    getAppActivity().runOnUiThread(new Runnable()
                    {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run()
                        {
                            nativeAdUpdate();
                        }
                    });
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long l)
                {
                    ToolsLogUtils.i(TAG, "startNativeUpdateTimer tick leftTime="+l);
                    if(AdmobBannerLibrary.isOtherAdShowing())
                    {
                        ToolsLogUtils.i(TAG, "startNativeUpdateTimer tick other ad show");

                        AdmobBannerLibrary.BannerAdContainer container = getCurAdContainer();
                        if(container != null)
                        {
                            container.mDisplayTime = Math.max(0, container.mDisplayTime - 1000);
                        }

                        cancelNativeUpdateTimer();
                    }
                }
            }.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionLogUtils.logException(ex, new StringBuilder("startNativeUpdateTimer ex="), TAG);
        }
    }

    /**
     * Arms the first request once; later calls do nothing until onDestroy clears the flag.
     */
    public static void startRequest()
    {
        if(mHasStartRequest)
        {
            return;
        }

        mHasStartRequest = true;
        startAdTimer(0);
    }

    /**
     * Package-level accessors and setters over the static state, used by the anonymous callbacks
     * above; they add no checks, so setAdsIndex can leave mAdsIndex out of range until the caller
     * wraps it, as onAdFailedToLoad does.
     */
    static String getCurAdId()
    {
        return getCurBannerAdId();
    }

    static int getCurLoadDelay()
    {
        return getLoadDelayTime();
    }

    static void showBannerContainer(AdmobBannerLibrary.BannerAdContainer container)
    {
        initNativeBannerContainer(container);
    }

    static void requestBanner()
    {
        requestBannerAds();
    }

    static int getAdsCount()
    {
        return mAdsCount;
    }

    static int getAdsIndex()
    {
        return mAdsIndex;
    }

    static Activity getAppActivity()
    {
        return mAppActivity;
    }

    /**
     * Returned as a raw type, so adds go unchecked for element type; the copy-on-write list keeps
     * those adds from disturbing iterations in progress.
     */
    static CopyOnWriteArrayList getBannerAdContainerList()
    {
        return mBannerAdContainerList;
    }

    static int getBannerAdIdBase()
    {
        return mBannerAdIdBase;
    }

    static AdmobBannerAdTrackListener getBannerAdTrackListener()
    {
        return mBannerAdTrackListener;
    }

    static int getFailLoadRound()
    {
        return mFailLoadRound;
    }

    static long getLoadAdTime()
    {
        return mLoadAdTime;
    }

    static int[] getLoadDelayTimes()
    {
        return mLoadDelayTimes;
    }

    /**
     * Raw lists of Integer, which is why the failure handler casts each element.
     */
    static List getLoadTimes()
    {
        return mLoadTimes;
    }

    static List getMaxTryTimes()
    {
        return mMaxTryTimes;
    }

    static NativeAdView getNativeAdView()
    {
        return mNativeAdView;
    }

    static NativeAd getNativeAds()
    {
        return mNativeAds;
    }

    static long getNativeUpdateTime()
    {
        return mNativeUpdateTime;
    }

    static boolean getPauseRequestAd()
    {
        return mPauseRequestAd;
    }

    static long getRequestLimitTime()
    {
        return mRequestLimitTime;
    }

    static int[] getRestartTimes()
    {
        return mRestartTimes;
    }

    static String getRevenueValueList()
    {
        return mRevenueValueList;
    }

    static void setAdsIndex(int index)
    {
        mAdsIndex = index;
    }

    static void setBannerAdIdBase(int index)
    {
        mBannerAdIdBase = index;
    }

    static void setFailLoadRound(int round)
    {
        mFailLoadRound = round;
    }

    static void setIsRequestBanner(boolean isRequestBanner)
    {
        mIsRequestBanner = isRequestBanner;
    }

    static void setLoadAdTime(long loadAdTime)
    {
        mLoadAdTime = loadAdTime;
    }

    static void setNativeAds(NativeAd nativeAds)
    {
        mNativeAds = nativeAds;
    }

    /**
     * Same as endNativeUpdateTimer; the CountDownTimer callbacks call it to stop themselves.
     */
    static void cancelNativeUpdateTimer()
    {
        endNativeUpdateTimer();
    }

    static AdmobBannerLibrary.BannerAdContainer getCurAdContainer()
    {
        return getCurBannerAdContainer();
    }
}

/*
 * Loads one Google Mobile Ads native ad at a time and shows it as a full-screen view inside a host
 * FrameLayout, retrying failed loads after growing delays. initData must run first to supply the
 * activity and container; until then requestAd, showNative, doShowAd and hideNative do nothing.
 * requestAd starts a load on the UI thread, and the load listeners record the result in shared
 * static flags. showNative inflates and attaches a view for the stored ad, and its return button
 * calls hideNative, which tears down the view and ad and at once requests the next one. All state
 * is static, so the class serves one container at a time.
 */
package cn.garnovex.toolkit;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.garnovex.toolkit.waterfallad.AdmobWaterfallContainerLibrary;

import com.DordaLio.garnovex.AppActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AdmobAppOpenAd {
    private static String TAG = "WaterfallAdOpen";
    /**
     * Volatile because it is read and written from the UI thread, timer threads and callers. It is
     * true from the moment requestAd commits to a load until a load listener or the exception path
     * clears it, which blocks overlapping loads.
     */
    private static volatile boolean mIsRequesting = false;
    /**
     * Set by the ad listener when a load succeeds and cleared in hideNative after the ad is
     * destroyed; showNative shows only while it is true.
     */
    private static boolean mIsLoaded = false;

    private static String mAdUnitId = "";
    private static AppActivity mAppActivity = null;
    private static NativeAd mNativeAd = null;
    private static FrameLayout mFrameTarget = null;
    private static NativeAdView mNativeAdView = null;
    private static TextView mNativeBackText = null;
    private static Button mNativeReturnButton = null;
    private static android.widget.FrameLayout.LayoutParams mNativeLayoutInfo = null;
    /**
     * Guards against showing twice. It is set on the UI thread when a show begins and cleared by
     * hideNative or by a failed view build.
     */
    private static boolean mShowingNativeAd = false;


    /**
     * Cap on consecutive failed loads; requestAd refuses to start a load once mLoadAdFailTimes
     * reaches it.
     */
    private static final int mLoadAdMaxCount = 5;
    /**
     * Retry delays in milliseconds, indexed by the current failure count in
     * getFailRequestDelayTime.
     */
    private static int[] mFailRequestDelayTimeList = new int[]{10000,20000,30000};
    /**
     * Reset to 0 only by a successful load.
     */
    private static int mLoadAdFailTimes = 0;
    private static long mLastLoadNativeAdTime = 0;
    /**
     * Set by hideNative; showNative compares it with mShowAdInterval.
     */
    private static long mLastCloseAdTime = 0;
    /**
     * Minimum milliseconds between closing the ad and showing the next one.
     */
    private static long mShowAdInterval = 4000;

    /**
     * Applies the layout params created when the ad loaded and adds the view to the container.
     * Exceptions are printed and swallowed, so initNativeAdView carries on wiring the return
     * button.
     */
    private static void addBannerView(NativeAdView bannerView)
    {
        try {
            bannerView.setLayoutParams(mNativeLayoutInfo);
            mFrameTarget.addView(bannerView);
            mFrameTarget.requestLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void destroy()
    {
        // The view is removed from the container before it is destroyed, so the container no
        // longer shows it.
        if(mNativeAdView != null)
        {
            mFrameTarget.removeView(mNativeAdView);
            mNativeAdView.destroy();
            mNativeAdView = null;
        }

        if(mNativeAd != null)
        {
            // The paid-event listener is detached before the ad is destroyed.
            mNativeAd.setOnPaidEventListener(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    public static void doShowAd()
    {
        if (mAppActivity == null) {
            return;
        }

        FenvoTorLog.i(TAG, "doShowAd");
        showNative();
    }

    /**
     * Picks a delay by failure count, falling back to the first entry past the end. Counts 0, 1
     * and 2 give 10000, 20000 and 30000 ms; counts 3 and 4 give 10000 ms again.
     */
    private static int getFailRequestDelayTime()
    {
        if(mLoadAdFailTimes >= 0 && mLoadAdFailTimes < mFailRequestDelayTimeList.length)
            return mFailRequestDelayTimeList[mLoadAdFailTimes];
        return mFailRequestDelayTimeList[0];
    }

    public static void hideNative() {
        // Cleared on the calling thread before the teardown posted below runs on the UI thread.
        mShowingNativeAd = false;
        if (mAppActivity != null) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FenvoTorLog.i(TAG, "hide native!");

                    destroy();
                    // The destroyed ad can no longer be shown
                    mIsLoaded = false;
                    AdmobLibrary.onBeforeNativeAdHide();

                    // A new load starts right after the close, and the close time recorded next
                    // starts the interval that showNative enforces.
                    requestAd();
                    mLastCloseAdTime = new Date().getTime();
                }
            });
        }
    }

    private static void impRequestNativeAds()
    {
        if (mAppActivity == null) {
            return;
        }
        FenvoTorLog.i(TAG, "impRequestNativeAds");
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoOptions videoOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();

                    NativeAdOptions adOptions = new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                            .build();

                    String curAdsUnitID = mAdUnitId;
                    // Start time that both load listeners subtract to log how long the load took.
                    mLastLoadNativeAdTime = new Date().getTime();
                    AdLoader adLoader = new AdLoader.Builder(mAppActivity, curAdsUnitID)
                            .withNativeAdOptions(adOptions)
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(@NonNull NativeAd ad) {
                                    FenvoTorLog.i(TAG, "Native Ads onUnifiedNativeAdLoaded!");

                                    // Keeps the loaded ad for showNative and builds full-size FILL
                                    // layout params that addBannerView later applies.
                                    mNativeAd = ad;
                                    mNativeLayoutInfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                                    mNativeLayoutInfo.gravity = Gravity.FILL;
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();
                                    FenvoTorLog.i(TAG, "Native onAdClicked!!");
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    int errorCode = loadAdError.getCode();
                                    String reason = "";
                                    // Codes not listed leave the reason empty in the log.
                                    switch (errorCode) {
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
                                            reason = "Internal error";
                                            break;
                                        } case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                                            reason = "Invalid request";
                                            break;
                                        } case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                                            reason = "Network Error";
                                            break;
                                        } case AdRequest.ERROR_CODE_NO_FILL: {
                                            reason = "No fill";
                                            break;
                                        }
                                    }

                                    // Cleared before scheduling the retry; otherwise the delayed
                                    // requestAd would return on the in-flight check.
                                    mIsRequesting = false;
                                    long curTime = new Date().getTime();
                                    long costTime = curTime - mLastLoadNativeAdTime;
                                    FenvoTorLog.e(TAG, "Native Ads Failed->reason:"+reason +" Time="+(((float)costTime)/1000));

                                    FenvoTorLog.i(TAG, "load fail times=" + mLoadAdFailTimes);
                                    // Counts 0 to 4 each schedule a retry before the increment,
                                    // with delays of 10, 20, 30, 10 and 10 seconds. After the
                                    // fifth failure the count becomes 5, so the retry scheduled
                                    // then is refused by requestAd.
                                    if(mLoadAdFailTimes < mLoadAdMaxCount) {
                                        int delayTime = getFailRequestDelayTime();
                                        FenvoTorLog.i(TAG, "load fail after " + ((float)delayTime)/1000 + "s to request");
                                        requestAdWithDelay(delayTime);
                                    }
                                    ++mLoadAdFailTimes;
                                }

                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    FenvoTorLog.i(TAG, "Native Ads onAdLoaded!");


                                    long curTime = new Date().getTime();
                                    long costTime = curTime - mLastLoadNativeAdTime;
                                    FenvoTorLog.i(TAG, "Native onAdLoaded !! Time="+(((float)costTime)/1000));


                                    // A success clears the in-flight flag, marks the ad showable
                                    // and resets the failure count and retry delays.
                                    mIsRequesting = false;
                                    mIsLoaded = true;
                                    mLoadAdFailTimes = 0;
                                }
                            })
                            .build();

                    // Allows each request up to 30 seconds of HTTP time.
                    AdRequest adRequest = new AdRequest.Builder()
                            .setHttpTimeoutMillis(30000)
                            .build();

                    adLoader.loadAd(adRequest);
                    FenvoTorLog.i(TAG, "requestNativeAds!");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    FenvoTorLog.e(TAG, "requestNativeAds exception=" + e.getMessage());
                    // The exception path only clears the in-flight flag. It schedules no retry and
                    // leaves the failure count unchanged, so a later requestAd can try again.
                    mIsRequesting = false;
                }
            }
        });
    }

    /**
     * Must be called before any other entry point; it stores the activity used for UI-thread
     * posting, the container that receives the ad view, and the ad unit.
     */
    public static void initData(AppActivity appActivity, FrameLayout bannerLayout)
    {
        mAppActivity = appActivity;
        mFrameTarget = bannerLayout;
        mAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * Inflates a fresh layout on each show without attaching it, fills it from the ad, then adds
     * it to the container through addBannerView. Paid events are reported with the ad unit
     * captured at inflate time.
     */
    private static void initNativeAdView(NativeAd ad)
    {
        try {
            android.view.LayoutInflater inflater = mAppActivity.getLayoutInflater();
            NativeAdView bannerView = (NativeAdView) inflater.inflate(R.layout.native_ad_layout, mFrameTarget, false);
            String curAdsUnitID = mAdUnitId;

            // Assigned before populating. If a later step throws, the catch below removes and
            // clears it again.
            mNativeAdView = bannerView;
            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    FenvoTorLog.i(TAG, "native onPaidEvent");
                    AdmobLibrary.onMyPaidEvent(adValue, "open native", curAdsUnitID, ad.getResponseInfo());
                }
            });

            populateNativeAdView(ad, bannerView);
            addBannerView(bannerView);
            mNativeBackText = bannerView.findViewById(R.id.back_text);
            mNativeReturnButton = bannerView.findViewById(R.id.button_return);
            // The return button is the path that closes the ad and triggers the next load through
            // hideNative.
            mNativeReturnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FenvoTorLog.i(TAG, "return button onClick");
                    hideNative();
                }
            });
        }
        catch (Exception e)
        {
            FenvoTorLog.i(TAG, "onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();
            if (mNativeAdView != null) {
                mFrameTarget.removeView(mNativeAdView);
                mNativeAdView.destroy();
                mNativeAdView = null;
            }
        }
    }



    /**
     * Each asset view must be registered with the NativeAdView before setNativeAd so the SDK can
     * track it. If the layout lacks an id, requireNonNull throws, and initNativeAdView's catch
     * removes the half-built view. Missing call-to-action, rating and advertiser become INVISIBLE
     * and keep their space, while a missing icon becomes GONE and collapses.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_rating));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());

        Objects.requireNonNull(adView.getMediaView()).setMediaContent(nativeAd.getMediaContent());

        // Optional assets are hidden when the ad doesn't provide them.
        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView())
                    .setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView()))
                    .setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the native ad with the populated ad view.
        adView.setNativeAd(nativeAd);

        // Logs whether or not this ad has a video asset.
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            VideoController vc = nativeAd.getMediaContent().getVideoController();

            // The callback only logs the end of playback; it does not close the ad.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    FenvoTorLog.i(TAG,"Video status: Video playback has ended.");
                    super.onVideoEnd();
                }
            });
        } else {
            FenvoTorLog.i(TAG, "Video status: Ad does not contain a video asset.");
        }
    }


    /**
     * Synchronized so the check and set of mIsRequesting are atomic across timer threads and other
     * callers. Only a successful load resets the failure count, so once the count reaches
     * mLoadAdMaxCount, every later call returns here.
     */
    public static synchronized void requestAd() {
        if (mAppActivity == null) {
            return;
        }

        if(mIsRequesting)
            return;

        if(mLoadAdFailTimes >= mLoadAdMaxCount) {
            FenvoTorLog.i(TAG, "request ad fail time too many");
            return;
        }

        mIsRequesting = true;
        FenvoTorLog.i(TAG, "requestAd");

        impRequestNativeAds();
    }

    /**
     * Checks run in order: initialised, not already showing, no other library's ad on screen,
     * close interval passed, ad loaded. For example, a call 2500 ms after hideNative gives 2500 <
     * 4000 and returns without showing.
     */
    public static void showNative() {
        if (mAppActivity == null) {
            return;
        }

        FenvoTorLog.i(TAG, "showNative");

        if(mShowingNativeAd) {
            FenvoTorLog.i(TAG, "native open ad showing");
            return;
        }

        if(AdmobWaterfallContainerLibrary.isShowingAd() || AdmobVideoLibrary.isShowingAd()) {
            FenvoTorLog.i(TAG, "showing other ads");
            return;
        }

        long time = new Date().getTime() - mLastCloseAdTime;
        if(time < mShowAdInterval) {
            FenvoTorLog.i(TAG, "interval too small. interval=" + time);
            return;
        }

        // With no ad ready, this starts a load and returns; the caller must call showNative again
        // after it loads.
        if(!isNativeAdLoaded())
        {
            FenvoTorLog.i(TAG, "no native open ad");
            requestAd();
            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the UI thread just before building the view; a failed build clears it
                // below.
                mShowingNativeAd = true;
                initNativeAdView(mNativeAd);
                final FrameLayout showBannerView = mNativeAdView;

                if(showBannerView != null)
                {
                    mNativeAdView.setBackgroundColor(Color.BLUE);
                    showBannerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Reached only if building the view failed. Clearing the flag lets a later
                    // showNative try again.
                    mShowingNativeAd = false;
                    return;
                }

                FenvoTorLog.i(TAG, "show native!");

                AdmobLibrary.onNativeAdShow();
            }
        });
    }

    /**
     * Returns null before the first load and after hideNative's teardown.
     */
    public static NativeAd getNativeAd() {
        return mNativeAd;
    }

    public static boolean isAdLoaded()
    {
        return isNativeAdLoaded();
    }

    public static boolean isNativeAdLoaded()
    {
        return mIsLoaded;
    }


	/**
	 * Each call creates its own Timer. The task cancels it after firing so its thread ends, and
	 * requestAd then runs on that timer thread while impRequestNativeAds posts the actual load to
	 * the UI thread.
	 */
	public static void requestAdWithDelay(int delayTime) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                requestAd();
            }
        }, delayTime);
    }
}

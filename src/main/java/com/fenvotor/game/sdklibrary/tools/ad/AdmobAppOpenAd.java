/*
 * Shows a loaded native ad from the waterfall container as a full-screen open ad over a game
 * layout. All state is held in static fields, so only one open ad exists at a time. attach sets
 * the activity and target layout and increments a generation counter. showNative checks busy flags
 * and the close interval, adds a black mask, and after a short delay runs NativeShowRunnable on
 * the UI thread, which builds the ad view through createNativeAdView. hideNative or the back
 * button closes the ad and records the close time, and releaseNativeState drops everything. Every
 * queued step captures the generation and rechecks it in isLifecycleCurrent, so work queued before
 * a later attach or release does nothing.
 */
package com.fenvotor.game.sdklibrary.tools.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobAppOpenAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallNativeAdItem;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.BannerAdMgr;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.RewardedAdManager;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Admob开屏原生广告管理器：把瀑布流中的原生广告当作开屏广告，显示在目标布局上。
 */

public class AdmobAppOpenAd {

    private static String TAG = "WaterfallAdOpen";
    // 上次关闭广告的时间。
    private static long mLastCloseAdTime = 0;
    // 开屏原生广告的显示间隔时间。
    private static long mShowAdInterval = 4 * 1000;
    // Ad结算的数据拼接（埋点用）
    private static String mRevenueValueList = "";

    private static NativeAd mNativeAd = null; // 开屏广告的原生广告对象。
    private static AdmobWaterfallNativeAdItem mNativeAdItem = null; // 开屏广告使用的item
    private static NativeAdView mNativeAdView; // 开屏广告的原生广告View
    /**
     * These params and the view fields below are set only by a successful initNativeAdView on the
     * current generation, and releaseNativeState nulls all of them.
     */
    private static FrameLayout.LayoutParams mNativeLayoutInfo;
    private static View mMaskView; // 遮罩View，这是展示原生广告之前，随之而来的，就是这个view
    private static Activity mAppActivity; // 用于在UI线程上运行。
    private static FrameLayout mFrameTarget; // 显示广告的目标布局。
    private static boolean mShowingNativeAd = false; // 判断是否正在展示开屏广告。
    // 在返回按钮上方的应用名称的资源ID，默认是-1。
    private static int mAppNameResId = -1;
    // 在返回按钮旁边的应用图标的资源ID，默认是-1。
    private static int mAppIconResId = -1;
    // 控制是否关闭开屏广告的变量。
    private static boolean mCanShowOpenAd = true;
    /// <summary>
    /// 开屏广告显示的回调
    /// </summary>
    private static AdmobAppOpenAdTrackListener mAppOpenAdTrackListener = null;

    /**
     * attach and releaseNativeState increment this counter. Each async step captures the value
     * when it is scheduled and compares it in isLifecycleCurrent, so a task queued under an older
     * attach returns without touching any view.
     */
    private static final AtomicLong mLifecycleGeneration = new AtomicLong();

    /**
     * 初始化开屏原生广告。
     */
    private static NativeAdView initNativeAdView(
        Activity activity,
        FrameLayout target,
        AdmobWaterfallNativeAdItem nativeAdItem,
        NativeAd nativeAd,
        String revenueValueList,
        long generation) {
        // Returns null with no side effects if the attach changed, the activity is finishing, or
        // there is no item or ad. NativeShowRunnable treats null as a failed show.
        if (!isLifecycleCurrent(generation, activity, target)
            || nativeAdItem == null
            || nativeAd == null) {
            return null;
        }

        NativeAdView target4Ads = null;
        try {
            // Assumes that your ad layout is in a file call ad_native_open.xml
            // in the res/layout folder.
            // 创建相关的布局文件。
            FrameLayout.LayoutParams layInfo = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Full-size params with all four gravities, so the ad fills the whole target layout
            // and covers the mask.
            layInfo.gravity = Gravity.LEFT | Gravity.TOP | Gravity.BOTTOM
                    | Gravity.RIGHT;
            // 这里，先引用布局文件。
            target4Ads = (NativeAdView) activity.getLayoutInflater()
                .inflate(ResourceIds.layout.ad_native_open, target, false);

            // 启动结算监听。
            String adUnitId = nativeAdItem.getAdUnitId();
            // The unit id, GAM flag and revenueValueList are captured now, so paid events that
            // fire later report the values of this show even after the static fields change.
            boolean isGam = nativeAdItem.isGam();
            nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "native onPaidEvent requestSource=" + (isGam ? "GAM" : "AdMob"));
                    AdmobAdMgr.onMyPaidEvent(adValue,
                        "native", "open",
                        adUnitId, nativeAd.getResponseInfo(), revenueValueList, isGam);
                }
            });
            // 将需要的值，传给结构体。
            populateNativeAdView(activity, nativeAd, target4Ads);
            // 显示出来开屏广告。
            addNativeAdView(target, layInfo, target4Ads);
            // 设置屏蔽用的View
            TextView txtBack = (TextView) target4Ads.findViewById(ResourceIds.id.txt_back);
            // The back button closes the ad. hideNative runs on the click thread and posts its UI
            // cleanup to the activity.
            Button btnBack = (Button) target4Ads.findViewById(ResourceIds.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "return button onClick");
                    hideNative();
                }
            });
            // The two mask buttons only log clicks. They stay in the layout until the countdown
            // started by NativeShowRunnable hides them.
            Button btnVideoMask1 = (Button) target4Ads.findViewById(ResourceIds.id.btn_mask_1);
            btnVideoMask1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "mask button onClick");
                }
            });
            Button btnVideoMask2 = (Button) target4Ads.findViewById(ResourceIds.id.btn_mask_2);
            btnVideoMask2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "mask button onClick");
                }
            });

            // The attach may have changed while the view was being built and added. In that case
            // the view is removed again and no field is stored, so the stored views never come
            // from an older generation.
            if (!isLifecycleCurrent(generation, activity, target)) {
                target.removeView(target4Ads);
                return null;
            }

            mNativeLayoutInfo = layInfo;
            mNativeAdView = target4Ads;
            mNativeBackText = txtBack;
            mNativeReturnButton = btnBack;
            mMaskButton1 = btnVideoMask1;
            mMaskButton2 = btnVideoMask2;
            return target4Ads;
        } catch (Exception e) {
            // Any exception from inflating, casting or binding lands here, and the method ends up
            // returning null.
            ToolsLogUtils.e(TAG, "onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();
        }
        // Cleanup runs only while the lifecycle is still current. A partially added view is
        // removed and the waterfall item is destroyed. A stale lifecycle leaves both alone,
        // because releaseNativeState has already removed views.
        if (isLifecycleCurrent(generation, activity, target)) {
            if (target4Ads != null && target4Ads.getParent() == target) {
                target.removeView(target4Ads);
            }
            nativeAdItem.destroy();
        }
        return null;
    }

    /**
     * Must be called on the UI thread. requestLayout makes the target measure and place the new
     * child.
     */
    private static void addNativeAdView(FrameLayout target, FrameLayout.LayoutParams layInfo, NativeAdView target4Ads) {
        target4Ads.setLayoutParams(layInfo);
        target.addView(target4Ads);
        target.requestLayout();
    }

    static String getTag() {
        return TAG;
    }

    static AdmobAppOpenAdTrackListener getTrackListener() {
        return mAppOpenAdTrackListener;
    }

    static View getMaskView() {
        return mMaskView;
    }

    static void setLastCloseAdTime(long closeAdTime) {
        mLastCloseAdTime = closeAdTime;
    }

    static void setMaskView(View view) {
        mMaskView = view;
    }

    static void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }

    static void setNativeAdItem(AdmobWaterfallNativeAdItem nativeAdItem) {
        mNativeAdItem = nativeAdItem;
    }

    static void setNativeAdView(NativeAdView nativeAdView) {
        mNativeAdView = nativeAdView;
    }

    static void setShowingNativeAd(boolean showing) {
        mShowingNativeAd = showing;
    }

    /**
     * Finds and registers each asset view, fills it from the ad, and calls setNativeAd only at the
     * end, after all asset views are set.
     */
    private static void populateNativeAdView(Activity activity, NativeAd nativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView(adView.findViewById(ResourceIds.id.media_ad));

        // Set other ad assets.
        TextView nameText = (TextView) adView.findViewById(ResourceIds.id.txt_name);
        adView.setHeadlineView(nameText);
        nameText.setSelected(true);
        adView.setCallToActionView(adView.findViewById(ResourceIds.id.btn_call_to_action));
        adView.setIconView(adView.findViewById(ResourceIds.id.img_ad_icon));
        adView.setStarRatingView(adView.findViewById(ResourceIds.id.rb_stars));
        adView.setAdvertiserView(adView.findViewById(ResourceIds.id.txt_advertiser));
        // 加载下应用图标（如果有的话）。
        ImageView imageView = (ImageView) adView.findViewById(ResourceIds.id.img_app_icon);
        // A value of -1 means setAppResources was not called, so the layout's own icon and
        // app-name text stay in place.
        if (mAppIconResId != -1) {
            Glide.with(activity.getApplicationContext())
                .load(mAppIconResId).into(imageView);
        }

        // 应用程序名称。
        TextView txtBack = (TextView) adView.findViewById(ResourceIds.id.txt_back);
        if (mAppNameResId != -1) {
            txtBack.setText(mAppNameResId);
        }

        // The headline is guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        MediaView videoContainer = adView.getMediaView();
        videoContainer.setMediaContent(nativeAd.getMediaContent());

        // btn_call_to_action
        if (nativeAd.getCallToAction() == null) {
            // A missing call-to-action, star rating or advertiser is made INVISIBLE so its space
            // is kept. A missing icon is made GONE, which frees its space.
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // img_ad_icon
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            Glide.with(activity.getApplicationContext())
                 .load(nativeAd.getIcon().getDrawable())
                 .downsample(DownsampleStrategy.d)
                 .into((ImageView) adView.getIconView());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // rb_stars
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // txt_advertiser
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);

        // Only ads with video content get lifecycle callbacks, and the callback only logs the end
        // of playback.
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            VideoController vc = nativeAd.getMediaContent().getVideoController();
            // Create a new VideoLifecycleCallbacks object and pass it to the
            // VideoController. The
            // VideoController will call methods on this object when events occur in the
            // video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    // Publishers should allow native ads to complete video playback before
                    // refreshing or replacing them with another ad in the same UI location.
                    ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "Video status: Video playback has ended.");
                    super.onVideoEnd();
                }
            });
        } else {
            ToolsLogUtils.i(TAG, "Video status: Ad does not contain a video asset.");
        }
    }

    /**
     * Views from the last ad view built. The mask countdown reads the two mask buttons through
     * their getters when it finishes.
     */
    private static TextView mNativeBackText;
    private static Button mNativeReturnButton;
    private static Button mMaskButton1;
    private static Button mMaskButton2;

    /**
     * Entry point used by NativeShowRunnable. Returns null when the lifecycle is stale or the
     * layout step fails.
     */
    static NativeAdView createNativeAdView(
        Activity activity,
        FrameLayout target,
        AdmobWaterfallNativeAdItem item,
        NativeAd nativeAd,
        String revenueValueList,
        long generation) {
        return initNativeAdView(activity, target, item, nativeAd, revenueValueList, generation);
    }

    static boolean checkLifecycle(long generation, Activity activity, FrameLayout target) {
        return isLifecycleCurrent(generation, activity, target);
    }

    static void beginMaskCountdown() {
        startMaskCountdown();
    }

    static Button getMaskButton1() {
        return mMaskButton1;
    }

    static Button getMaskButton2() {
        return mMaskButton2;
    }

    /**
     * When the countdown task finishes, it hides whichever mask buttons are still set.
     * releaseNativeState nulls them, so a finish after release changes nothing. onTick does
     * nothing.
     */
    private static void startMaskCountdown() {
        GameTimerMgr.OnCountDownTickListener countDownTickListener = new GameTimerMgr.OnCountDownTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                View btnBack1 = getMaskButton1();
                View btnBack2 = getMaskButton2();
                if (btnBack1 != null) btnBack1.setVisibility(View.GONE);
                if (btnBack2 != null) btnBack2.setVisibility(View.GONE);
            }
        };
        GameTimerMgr.addCountDownTask(
                0,
                500,
                100,
                countDownTickListener,
                TAG
        );
    }

    /// <summary>
// 显示Native广告，如果没有的话，是不能显示的。
// </summary>
    public static void showNative(String revenueValueList) {
        // Activity, target and generation are read once. Every later check, including the one in
        // the delayed task and in NativeShowRunnable, compares against this same snapshot.
        Activity activity = mAppActivity;
        FrameLayout target = mFrameTarget;
        long generation = mLifecycleGeneration.get();
        AdmobWaterfallNativeAdItem nativeAdItem = AdmobWaterfallContainer.getNativeAdItem();
        // 有可能nativeAd是空的。
        NativeAd nativeAd = nativeAdItem == null ? null : nativeAdItem.getNativeAd();
        // On a stale lifecycle, deleteMaskView is called, and it also returns early on the same
        // stale state.
        if (!isLifecycleCurrent(generation, activity, target)) {
            deleteMaskView();
            return;
        }
        mRevenueValueList = revenueValueList;
        ToolsLogUtils.i(TAG, "showNative revenueValueList=" + revenueValueList);
        // The checks run in this order: an open ad already showing, a waterfall or rewarded ad
        // showing, a banner click that left the app, then the close interval. Each failing branch
        // falls through to deleteMaskView at the end.
        if (mShowingNativeAd) {
            ToolsLogUtils.i(TAG, "native open ad showing");
        } else if (AdmobWaterfallContainer.isShowingAd() || RewardedAdManager.isShowingAd()) { // 展示其他广告的时候，不展示开屏
            ToolsLogUtils.i(TAG, "showing other ads");
        } else if (BannerAdMgr.isClickAdAndJump()) {
            // 用户点击Banner后跳转到其他应用，之后再回来的时候，不要显示开屏。
            ToolsLogUtils.i(TAG, "click banner and jump");
        } else {
            // 判断下，上次关闭广告的事件，是否短呢？如果太短，则不再弹出广告。
            long currentTime = new Date().getTime();
            long interval = currentTime - mLastCloseAdTime;
            // The interval is measured from the time hideNative last recorded. A gap of 3000
            // against 4000 is skipped, and a gap of 5000 goes on to show.
            if (interval < mShowAdInterval) {
                ToolsLogUtils.i(TAG, "interval too small. interval=" + interval);
            } else {
                if (nativeAdItem != null && nativeAd != null) {
                    // The mask goes up before the 100 ms delay, so the game stays covered while
                    // the ad view is built.
                    addMaskView();
                    // 延迟100毫秒后，在UI线程上展示广告。
                    GameTimerMgr.addOneTimeTask(() -> {
                        // Runs on the timer thread. The recheck drops the task if attach or
                        // releaseNativeState ran during the delay.
                        if (!isLifecycleCurrent(generation, activity, target)) {
                            ToolsLogUtils.i(TAG, "ignore stale native open ad task");
                            return;
                        }
                        activity.runOnUiThread(
                                new NativeShowRunnable(generation, activity, target, nativeAdItem, nativeAd, revenueValueList)
                        );
                    }, 100, TAG);
                    // Returning here keeps the mask. NativeShowRunnable removes it only if the
                    // show fails.
                    return;
                } else {
                    ToolsLogUtils.i(TAG, "no native ad");
                }
            }
        }
        // Reached on every path that does not schedule a show. It removes any mask left from an
        // earlier call.
        deleteMaskView();
    }

    /**
     * 绑定开屏广告要用到的对象。
     * 开屏广告参数说明：
     * Activity activity：应用顶层activity，用于创建回显示的布局结构，树形结构中的最上层。
     */
    public static void attach(
            Activity activity,
            FrameLayout target,
            AdmobAppOpenAdTrackListener callback
    ) {
        // Incrementing first makes tasks queued against the previous activity or layout fail their
        // lifecycle check.
        mLifecycleGeneration.incrementAndGet();
        mAppActivity = activity;
        mFrameTarget= target;
        mAppOpenAdTrackListener = callback;
    }

    /**
     * 设置开屏广告需要用到的App的资源ID，这里一般包括：1、应用程序名称；2、软件图标。
     * @param iconId : 应用程序图标；
     * @param nameId ：应用程序名称。
     */
    public static void setAppResources(int iconId, int nameId) {
        // Pass -1 for either value to keep the layout's default icon or name.
        mAppIconResId = iconId;
        mAppNameResId = nameId;
    }

    /**
     * Cancels the pending delay timer and clears its reference before showing.
     */
    private static void runDelayedShowAd(String revenueValueList) {
        cancelDelayShowTimer();
        showAd(revenueValueList);
    }

    /// <summary>
    /// 真正地展示广告
    /// </summary>
    public static void showAd(String revenueValueList) {
        // Requires attach to have set an activity. The lifecycle checks happen later, inside
        // showNative.
        if (mAppActivity == null || !mCanShowOpenAd) {
            return;
        }
        ToolsLogUtils.i(TAG, "doShowAd revenueValueList=" + revenueValueList);
        showNative(revenueValueList);
    }

    /**
     * 隐藏原生广告
     */
    public static void hideNative() {
        // The showing flag is cleared before the checks below, even when they return early, so a
        // stale flag cannot block later calls to showNative.
        mShowingNativeAd = false;
        AdmobWaterfallNativeAdItem nativeAdItem = mNativeAdItem;
        Activity activity = mAppActivity;
        FrameLayout target = mFrameTarget;
        final long generation = mLifecycleGeneration.get();
        if (nativeAdItem == null || !isLifecycleCurrent(generation, activity, target)) {
            return;
        }
        // The item hides its ad on the caller's thread. Mask removal and the callbacks are posted
        // to the UI thread.
        nativeAdItem.hideNative();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!checkLifecycle(generation, activity, target)) {
                    return;
                }
                ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "hide open ad native!");
                clearMaskView();
                AdmobAdMgr.onAppOpenAdsCompletedCallback();
                AdmobAdMgr.onNativeAppOpenAdsCloseCallback();
                // This close time feeds the 4000 ms interval check in showNative.
                setLastCloseAdTime(new Date().getTime());
            }
        });
    }

    public static boolean isShowingNativeOpenAd() {
        return mShowingNativeAd;
    }

    public static void clearMaskView() {
        deleteMaskView();
    }

    /// <summary>
    /// 插入一个界面，遮住后台。
    /// </summary>
    public static void addMaskView() {
        Activity activity = mAppActivity;
        FrameLayout target = mFrameTarget;
        final long generation = mLifecycleGeneration.get();
        if (!isLifecycleCurrent(generation, activity, target)) {
            return;
        }
        if (!mCanShowOpenAd) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // 判断下，目标布局上，是否有该view？
                if (!checkLifecycle(generation, activity, target)) {
                    return;
                }
                View maskView = getMaskView();
                // Only one mask exists at a time. A call while a mask is stored does nothing.
                if (maskView != null) {
                    return;
                }
                ToolsLogUtils.i(getTag(), "addMaskView");
                maskView = new View(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                maskView.setLayoutParams(params);
                // An opaque black full-size view added on top of the target's children, hiding the
                // game until the ad view is added above it.
                maskView.setBackgroundColor(Color.BLACK);
                maskView.setAlpha(1.0f);
                target.addView(maskView);
                setMaskView(maskView);
            }
        });

    }

    /**
     * 删除显示的遮罩View。
     */
    public static void deleteMaskView() {
        Activity activity = mAppActivity;
        FrameLayout target = mFrameTarget;
        final long generation = mLifecycleGeneration.get();
        if (!isLifecycleCurrent(generation, activity, target)) {
            return;
        }

        if (!mCanShowOpenAd) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!checkLifecycle(generation, activity, target)) {
                    return;
                }
                ToolsLogUtils.i(getTag(), "deleteMaskView");
                View maskView = getMaskView();
                // Clearing the stored reference lets the next addMaskView create a new mask.
                if (maskView != null){
                    target.removeView(maskView);
                    setMaskView(null);
                }
            }
        });

    }

    /**
     * 取消后台开屏广告的显示计时器。
     */
    public static void cancelDelayShowTimer() {
        // Cancels the stored delay timer and clears the field.
        ToolsLogUtils.d(TAG, "endDelayShowTimer");
        GameTimerMgr.cancelTimer(mDelayShowTimer);
        mDelayShowTimer = null;
    }

    private static ScheduledFuture<?> mDelayShowTimer;

    private static boolean isLifecycleCurrent(long generation, Activity activity, FrameLayout target) {
        // Current only if the captured generation still matches, the activity and target are the
        // attached instances, and the activity is neither finishing nor destroyed.
        return activity != null
            && target != null
            && generation == mLifecycleGeneration.get()
            && activity == mAppActivity
            && target == mFrameTarget
            && !activity.isFinishing()
            && !activity.isDestroyed();
    }

    public static void releaseNativeState() {
        // Incrementing first makes every queued task see a stale generation and return.
        mLifecycleGeneration.incrementAndGet();
        cancelDelayShowTimer();
        // The views are captured before the fields are nulled, because removal runs later on the
        // UI thread. That removal skips the lifecycle check, which would now fail.
        Activity activity = mAppActivity;
        FrameLayout target = mFrameTarget;
        View maskView = mMaskView;
        NativeAdView nativeAdView = mNativeAdView;
        if (activity != null && target != null) {
            activity.runOnUiThread(() -> {
                if (maskView != null) target.removeView(maskView);
                if (nativeAdView != null) target.removeView(nativeAdView);
            });
        }
        mMaskView = null;
        mNativeAdView = null;
        mNativeAd = null;
        mNativeAdItem = null;
        mNativeLayoutInfo = null;
        mNativeBackText = null;
        mNativeReturnButton = null;
        mMaskButton1 = null;
        mMaskButton2 = null;
        mShowingNativeAd = false;
        mAppOpenAdTrackListener = null;
        mFrameTarget = null;
        mAppActivity = null;
    }
}

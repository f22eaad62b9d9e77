/*
 * Shows one AdMob native ad inside a game's FrameLayout, either alone over a half-transparent mask
 * or as one of two slots in a shared parent view. setup stores the activity, target frame and
 * listener and fills the style layout list; requestAd then loads the ad on a worker thread through
 * NativeAdLoadTask. showNative records single or double mode and, once the ad is loaded, builds
 * the view on another thread, with ShowNativeAdRunnable as the callback. Package helper classes
 * reach the private state through the static accessors. Countdown, mask and close-button timers
 * run on GameTimerMgr, and each is cancelled before it is restarted.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.StringLogUtil;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

/**
 * One waterfall entry whose ad type is "nativeAd"; isNativeAd always returns true, and isMainAd
 * decides which slot of a double pair owns the shared views and failure reports.
 */
public class NativeWaterfallAdItem extends AdmobWaterfallAdBaseItem {
    private Activity mAppActivity = null;
    private FrameLayout mFrameTarget = null;
    /**
     * Only read and written through the static accessors by the package's helper classes.
     */
    private long mLastLoadNativeAdTime = 0;
    private String TAG = "WaterfallAd";
    private String TraceKey = "req_water_fall_ad";
    private AdmobWaterfallAdListener mListener = null;
    private FrameLayout mBaseMaskLayout = null;
    private NativeAd mNativeAd = null;
    private NativeAdView mNativeAdView = null;
    private FrameLayout.LayoutParams mNativeLayoutInfo = null;
    private TextView mNativeCountdownText = null;
    private Button mNativeReturnButton = null;
    private Button mMaskButton = null;
    private FrameLayout mNativeReturnParent = null;
    private ImageView mNativeReturnButtonBg = null;
    private boolean mIsReturnNative = false;
    /**
     * Set through setLoaded by the helpers; showNative refuses to build a view while it is false.
     */
    private boolean mIsLoaded = false;
    /**
     * setup points this at the item itself, so listener calls and error fields use this object.
     */
    private AdmobWaterfallAdBaseItem mAdItem = null;
    private boolean mIsDouble = false;
    /**
     * Meaningful only when mIsDouble is true: slot 1 is the main ad and uses the "_1" view ids,
     * and any other value uses the "_2" ids.
     */
    private int mDoubleIndex = -1;
    /**
     * In double mode this is the shared view holding both ad_view_1 and ad_view_2; destroy removes
     * and destroys it only from the main slot.
     */
    private View mParentAdView = null;
    private ScheduledFuture<?> mCountdownTimer = null;
    /**
     * Total time in milliseconds handed to the countdown, 5000 by default; setLeftDisplayTime
     * replaces it, and each startCountdown begins from the current value.
     */
    private long mLeftDisplayTime = 5 * 1000;
    private ScheduledFuture<?> mMaskTimer = null;
    /**
     * Layout id of the chosen style, set through setStyleId; comparing it with ad_unified decides
     * the close-button side and whether the ad fills the screen.
     */
    private int mStyleId = -1;
    private ScheduledFuture<?> mShowCloseTimer = null;
    /**
     * Style layout ids, indexed by the style numbers from WaterfallAdManager; initStyleResIdList
     * fills it during setup.
     */
    private List<Integer> mStyleResIdList = new ArrayList<>();

    // Accessors used by the helper classes in this package.
    static void setMaskButton(NativeWaterfallAdItem item, Button maskButton) {
        item.mMaskButton = maskButton;
    }

    static void setNativeAd(NativeWaterfallAdItem item, NativeAd nativeAd) {
        item.mNativeAd = nativeAd;
    }

    static void setNativeAdView(NativeWaterfallAdItem item, NativeAdView nativeAdView) {
        item.mNativeAdView = nativeAdView;
    }

    static void setNativeCountdownText(NativeWaterfallAdItem item, TextView countdownText) {
        item.mNativeCountdownText = countdownText;
    }

    static void setNativeReturnButton(NativeWaterfallAdItem item, Button returnButton) {
        item.mNativeReturnButton = returnButton;
    }

    static void setNativeReturnButtonBg(NativeWaterfallAdItem item, ImageView returnButtonBg) {
        item.mNativeReturnButtonBg = returnButtonBg;
    }

    static void setNativeReturnParent(NativeWaterfallAdItem item, FrameLayout returnParent) {
        item.mNativeReturnParent = returnParent;
    }

    static void setStyleId(NativeWaterfallAdItem item, int styleId) {
        item.mStyleId = styleId;
    }

    static void callAddBannerView(NativeWaterfallAdItem item, NativeAdView nativeAdView) {
        item.addBannerView(nativeAdView);
    }

    static int peekNativeAdResId(NativeWaterfallAdItem item) {
        return item.getNativeAdResId();
    }

    static boolean peekCloseButtonOnLeft(NativeWaterfallAdItem item) {
        return item.isCloseButtonOnLeft();
    }

    static void callPopulateNativeAdView(NativeWaterfallAdItem item, NativeAd nativeAd, NativeAdView adView) {
        item.populateNativeAdView(nativeAd, adView);
    }

    static void startCountdownOf(NativeWaterfallAdItem item) {
        item.startCountdown();
    }

    static void callStartMaskTimer(NativeWaterfallAdItem item, int delayMillis) {
        item.startMaskTimer(delayMillis);
    }

    static void startShowCloseTimerOf(NativeWaterfallAdItem item, int delayMillis) {
        item.startShowCloseTimer(delayMillis);
    }

    static String getLogTag(NativeWaterfallAdItem item) {
        return item.TAG;
    }

    static String getTraceKey(NativeWaterfallAdItem item) {
        return item.TraceKey;
    }

    static AdmobWaterfallAdBaseItem getAdItem(NativeWaterfallAdItem item) {
        return item.mAdItem;
    }

    static Activity getAppActivity(NativeWaterfallAdItem item) {
        return item.mAppActivity;
    }

    static int getDoubleIndex(NativeWaterfallAdItem item) {
        return item.mDoubleIndex;
    }

    static FrameLayout getFrameTarget(NativeWaterfallAdItem item) {
        return item.mFrameTarget;
    }

    static boolean readIsDouble(NativeWaterfallAdItem item) {
        return item.mIsDouble;
    }

    static boolean isReturnNative(NativeWaterfallAdItem item) {
        return item.mIsReturnNative;
    }

    static long getLastLoadNativeAdTime(NativeWaterfallAdItem item) {
        return item.mLastLoadNativeAdTime;
    }

    static AdmobWaterfallAdListener getListener(NativeWaterfallAdItem item) {
        return item.mListener;
    }

    static Button getMaskButton(NativeWaterfallAdItem item) {
        return item.mMaskButton;
    }

    static NativeAd getNativeAd(NativeWaterfallAdItem item) {
        return item.mNativeAd;
    }

    static NativeAdView getNativeAdView(NativeWaterfallAdItem item) {
        return item.mNativeAdView;
    }

    static TextView getNativeCountdownText(NativeWaterfallAdItem item) {
        return item.mNativeCountdownText;
    }

    static Button getNativeReturnButton(NativeWaterfallAdItem item) {
        return item.mNativeReturnButton;
    }

    static ImageView getNativeReturnButtonBg(NativeWaterfallAdItem item) {
        return item.mNativeReturnButtonBg;
    }

    static FrameLayout getNativeReturnParent(NativeWaterfallAdItem item) {
        return item.mNativeReturnParent;
    }

    static View getParentAdView(NativeWaterfallAdItem item) {
        return item.mParentAdView;
    }

    static int getStyleId(NativeWaterfallAdItem item) {
        return item.mStyleId;
    }

    static void setLoaded(NativeWaterfallAdItem item, boolean isLoaded) {
        item.mIsLoaded = isLoaded;
    }

    static void setIsReturnNative(NativeWaterfallAdItem item, boolean isReturnNative) {
        item.mIsReturnNative = isReturnNative;
    }

    static void setLastLoadNativeAdTime(NativeWaterfallAdItem item, long lastLoadNativeAdTime) {
        item.mLastLoadNativeAdTime = lastLoadNativeAdTime;
    }

    static void setLeftDisplayTime(NativeWaterfallAdItem item, long leftDisplayTime) {
        item.mLeftDisplayTime = leftDisplayTime;
    }

    /**
     * Puts a single ad on screen: a full-size dimming mask goes into the target frame, and the ad
     * view is centred inside that mask.
     */
    private void addBannerView(NativeAdView nativeAdView) {
        try {
            // A double-mode slot lives in the shared parent view and gets no mask of its own, so
            // mBaseMaskLayout stays null and destroy takes its other removal path.
            if (mIsDouble) {
                return;
            }

            // MATCH_PARENT makes the mask cover the whole target. Alpha 128 of 255 gives
            // about half-transparent black.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mBaseMaskLayout = new android.widget.FrameLayout(mAppActivity);
            // Touches on the mask go to MaskTouchListener, which receives this item.
            mBaseMaskLayout.setOnTouchListener((View.OnTouchListener) new MaskTouchListener(this));

            int color = Color.argb(128, 0, 0, 0);
            mBaseMaskLayout.setBackgroundColor(color);
            mBaseMaskLayout.setLayoutParams(lp);
            // The mask is added to the frame first and the ad view is added into the mask, so
            // removing the mask in destroy takes the ad view with it.
            mFrameTarget.addView((View) mBaseMaskLayout);

            // 新样式，全屏
            if (isStyleFullScreen()) {
                // isStyleFullScreen reads mStyleId, so setStyleId has to run before this method
                // for the size to match the chosen layout.
                mNativeLayoutInfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            else {
                // WRAP_CONTENT: the windowed style keeps its own size, centred on the mask.
                mNativeLayoutInfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            mNativeLayoutInfo.gravity = Gravity.CENTER;

            nativeAdView.setLayoutParams(mNativeLayoutInfo);
            mBaseMaskLayout.addView((View) nativeAdView);
            nativeAdView.setVisibility(View.VISIBLE);
            // Asks the frame to lay out again so the new mask and ad view are measured and drawn.
            mFrameTarget.requestLayout();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void endCountdown() {
        ToolsLogUtils.d(TAG, "endCountdown");
        GameTimerMgr.cancelTimer(mCountdownTimer);
    }

    private void endMaskTimer() {
        ToolsLogUtils.d(TAG, "endMaskTimer");
        GameTimerMgr.cancelTimer(mMaskTimer);
    }

    private void endShowCloseTimer() {
        ToolsLogUtils.d(TAG, "endShowCloseTimer");
        GameTimerMgr.cancelTimer(mShowCloseTimer);
    }

    /**
     * Picks a random style number from the manager's list and maps it to a layout id. Example:
     * with the list [0, 4, 5] and a random value of 0.7, index 2 gives style 5, which is
     * ad_native_full_admob_2. An empty manager list falls back to style 0, which is ad_unified.
     */
    private int getNativeAdResId() {
        List<Integer> styleIndexList = WaterfallAdManager.getNativeStyleIndexList();
        int index = 0;
        int nativeStyleIndex = 0;
        int styleCount = styleIndexList.size();
        ToolsLogUtils.i(this.TAG, "getNativeAdResId styleCount=" + styleCount);
        if (styleCount > 0) {
            // Math.random is in [0, 1), so truncating the product gives an index from 0 to
            // styleCount - 1.
            index = (int) (Math.random() * styleCount);
            ToolsLogUtils.i(this.TAG, "getNativeAdResId index=" + index);
            nativeStyleIndex = styleIndexList.get(index);
            ToolsLogUtils.i(this.TAG, "getNativeAdResId styleIndex=" + nativeStyleIndex);
        }
        // Clamps out-of-range style numbers: with seven layouts, -2 becomes 0 and 9 becomes 6. The
        // list must already be filled by setup, or the upper bound becomes -1 and get throws.
        nativeStyleIndex = Math.max(0, nativeStyleIndex);
        nativeStyleIndex = Math.min(nativeStyleIndex, this.mStyleResIdList.size() - 1);
        return this.mStyleResIdList.get(nativeStyleIndex);
    }

    /**
     * Does nothing until setup has supplied an activity; otherwise loading runs on a new thread,
     * so the caller returns at once.
     */
    private void impRequestNativeAds() {
        if (mAppActivity == null) {
            return;
        }

        ToolsLogUtils.i(this.TAG, "impRequestNativeAds index=" + mIndex);
        new Thread(new NativeAdLoadTask(this)).start();
    }

    /**
     * Builds the ad view off the calling thread; NativeAdViewInitTask receives the callback to run
     * when it is done.
     */
    private void initNativeAdView(NativeAd nativeAd, Runnable callback) {
        new Thread(new NativeAdViewInitTask(this, nativeAd, callback)).start();
    }

    /**
     * Order matters here, because a position in this list is the style number. Position 0 is
     * ad_unified, the only windowed style. A second setup call appends seven more entries, but the
     * first seven positions keep their meaning.
     */
    private void initStyleResIdList() {
        this.mStyleResIdList.add(ResourceIds.layout.ad_unified);
        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_new_1);
        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_new_2);
        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_new_3);

        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_admob_1);
        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_admob_2);
        this.mStyleResIdList.add(ResourceIds.layout.ad_native_full_admob_3);
    }

    /**
     * Only the windowed ad_unified style puts the close button on the left.
     */
    private boolean isCloseButtonOnLeft() {
        return mStyleId == ResourceIds.layout.ad_unified;
    }

    /**
     * This is the exact complement of isCloseButtonOnLeft: every style except ad_unified fills the
     * screen.
     */
    private boolean isStyleFullScreen() {
        return mStyleId != ResourceIds.layout.ad_unified;
    }

    /**
     * Binds the ad's assets into the inflated layout. It picks the view ids for the current slot,
     * registers each one with the NativeAdView, fills in the text, images and rating, and hides
     * any view whose asset is missing. Only then does it attach the ad and hook the video
     * callbacks.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ToolsLogUtils.i(TAG, "populateNativeAdView");

        int adMediaIconResId;
        int adHeadlineResId;
        int adBodyResId;
        int adCallToActionResId;
        int adAppIconResId;

        // Double mode picks the slot's own "_1" or "_2" ids, while the single mode uses the plain
        // ids; every mode uses the shared ad_body id.
        if (mIsDouble) {
            if (mDoubleIndex == 1) {
                adMediaIconResId = ResourceIds.id.ad_media_1;
                adHeadlineResId = ResourceIds.id.ad_headline_1;
                adBodyResId = ResourceIds.id.ad_body;
                adCallToActionResId = ResourceIds.id.ad_call_to_action_1;
                adAppIconResId = ResourceIds.id.ad_app_icon_1;
            }
            else {
                adMediaIconResId = ResourceIds.id.ad_media_2;
                adHeadlineResId = ResourceIds.id.ad_headline_2;
                adBodyResId = ResourceIds.id.ad_body;
                adCallToActionResId = ResourceIds.id.ad_call_to_action_2;
                adAppIconResId = ResourceIds.id.ad_app_icon_2;
            }
        }
        else {
            adMediaIconResId = ResourceIds.id.ad_media;
            adHeadlineResId = ResourceIds.id.ad_headline;
            adBodyResId = ResourceIds.id.ad_body;
            adCallToActionResId = ResourceIds.id.ad_call_to_action;
            adAppIconResId = ResourceIds.id.ad_app_icon;
        }

        MediaView mediaView = (MediaView)adView.findViewById(adMediaIconResId);
        adView.setMediaView(mediaView);
        TextView headlineView = (TextView)adView.findViewById(adHeadlineResId);
        adView.setHeadlineView(headlineView);
        // The selected state lets the headline scroll when its layout uses marquee ellipsizing.
        headlineView.setSelected(true);
        adView.setBodyView(adView.findViewById(adBodyResId));

        if (mIsDouble) {
            adView.setCallToActionView(adView.findViewById(adCallToActionResId));
        }
        else {
            // In single mode, a layout that has bottom_jump_mask uses that view as the click
            // target instead of the call-to-action button.
            View bottomMask = adView.findViewById(ResourceIds.id.bottom_jump_mask);
            if (bottomMask != null) {
                adView.setCallToActionView(bottomMask);
            }
            else {
                adView.setCallToActionView(adView.findViewById(ResourceIds.id.ad_call_to_action));
            }
        }

        adView.setIconView(adView.findViewById(adAppIconResId));
        adView.setPriceView(adView.findViewById(ResourceIds.id.ad_price));
        adView.setStarRatingView(adView.findViewById(ResourceIds.id.ad_stars));
        adView.setStoreView(adView.findViewById(ResourceIds.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(ResourceIds.id.ad_advertiser));
        if (adView.getHeadlineView() != null) {
            ((TextView)Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
            // The media content is set only inside the headline check, so a layout without a
            // headline view never gets its media bound.
            Objects.requireNonNull(adView.getMediaView()).setMediaContent(nativeAd.getMediaContent());
        }

        if (adView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
                ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        if (adView.getCallToActionView() != null) {
            if (mIsDouble) {
                if (nativeAd.getCallToAction() == null) {
                    Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
                }
                else {
                    Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
                    ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
            }
            else {
                // In single mode a missing call-to-action text leaves the view's visibility
                // unchanged, whereas double mode hides it.
                if (nativeAd.getCallToAction() != null) {
                    Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
                    // Layouts with a separate ad_call_to_action_text view take the text there,
                    // because the registered click target may be the bottom mask and not a Button.
                    TextView callToActionView = (TextView)adView.findViewById(ResourceIds.id.ad_call_to_action_text);
                    if (callToActionView != null) {
                        callToActionView.setText(nativeAd.getCallToAction());
                        // The parent is laid out again so its container resizes to fit the new
                        // text.
                        callToActionView.getParent().requestLayout();
                    }
                    else {
                        ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }
                }
            }
        }

        if (adView.getIconView() != null) {
            // 副图标
            ImageView appIconFake = (ImageView)adView.findViewById(ResourceIds.id.ad_app_icon_fake);

            if (nativeAd.getIcon() == null) {
                // A missing icon uses GONE, which frees its layout space; the other missing assets
                // use INVISIBLE, which keeps theirs.
                Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
                if (appIconFake != null) {
                    appIconFake.setVisibility(View.GONE);
                }
            }
            else {
                ((com.bumptech.glide.RequestBuilder)com.bumptech.glide.Glide.with(mAppActivity.getApplicationContext())
                        .load(nativeAd.getIcon().getDrawable())
                        .downsample(DownsampleStrategy.d))
                        .into((ImageView)Objects.requireNonNull(adView.getIconView()));
                adView.getIconView().setVisibility(View.VISIBLE);
                // The optional ad_app_icon_fake view gets a second Glide load of the same
                // drawable, so it always matches the real icon.
                if (appIconFake != null) {
                    ((com.bumptech.glide.RequestBuilder)com.bumptech.glide.Glide.with(mAppActivity.getApplicationContext())
                            .load(nativeAd.getIcon().getDrawable())
                            .downsample(DownsampleStrategy.d))
                            .into(appIconFake);
                    appIconFake.setVisibility(View.VISIBLE);
                }
            }
        }

        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
                ((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
            } else {
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
                ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        // Layouts with a store image show or hide it together with the store text
        View storeImg = adView.findViewById(ResourceIds.id.ad_storeimg);
        if (storeImg != null) {
            if (nativeAd.getStore() == null) {
                // A layout that has ad_storeimg must also have ad_store, because requireNonNull
                // throws otherwise.
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
                storeImg.setVisibility(View.GONE);
            }
            else {
                Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
                ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
                storeImg.setVisibility(View.VISIBLE);
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar)Objects.requireNonNull(adView.getStarRatingView())).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        if (adView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() == null) {
                Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
            } else {
                ((TextView)Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        }

        // This runs after every asset view has been assigned, so the registration covers all of
        // them.
        adView.setNativeAd(nativeAd);
        ToolsLogUtils.i(TAG, "populateNativeAdView setNativeAd");
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            VideoController vc = nativeAd.getMediaContent().getVideoController();
            ToolsLogUtils.i(TAG, "populateNativeAdView hasVideoContent");
            // Only ads with video get lifecycle callbacks, and VideoStateListener receives this
            // item.
            vc.setVideoLifecycleCallbacks(new VideoStateListener(this));
        }
        else {
            ToolsLogUtils.i(TAG, "Video status: Ad does not contain a video asset.");
        }
    }

    /**
     * Cancelling first keeps at most one countdown alive, which matters because onResume calls
     * this method every time.
     */
    private void startCountdown() {
        endCountdown();
        // The countdown runs from 0 to mLeftDisplayTime in 1000 ms steps, and AdCountDownListener
        // receives the callbacks.
        mCountdownTimer = GameTimerMgr.addCountDownTask(0, mLeftDisplayTime, 1000, new AdCountDownListener(this), TAG);
    }

    /**
     * Runs one delayed step: when the delay ends, the task cancels its own handle and posts
     * MaskTimerEndRunnable to the activity's UI thread.
     */
    private void startMaskTimer(int delayMillis) {
        ToolsLogUtils.i(TAG, "startMaskTimer delay=" + delayMillis);
        endMaskTimer();
        mMaskTimer = GameTimerMgr.addOneTimeTask(() -> {
            endMaskTimer();
            mAppActivity.runOnUiThread(new MaskTimerEndRunnable(this));
        }, delayMillis, TAG);
    }

    /**
     * Uses the same pattern as startMaskTimer, but posts ShowCloseButtonTask to reveal the close
     * button after the delay.
     */
    private void startShowCloseTimer(int delayMillis) {
        ToolsLogUtils.i(TAG, "startShowCloseTimer delay=" + delayMillis);
        endShowCloseTimer();
        mShowCloseTimer = GameTimerMgr.addOneTimeTask(() -> {
            endShowCloseTimer();
            mAppActivity.runOnUiThread(new ShowCloseButtonTask(this));
        }, delayMillis, TAG);
    }

    @Override
    public final void doShowAd(String revenueValueList) {
        // A plain show is the single, unparented case, with slot 0.
        showNative(false, 0, null, revenueValueList);
    }

    /**
     * Tears down in this order: the on-screen views, then the NativeAdViews, then the NativeAd.
     * Each field is nulled after use, so a second call finds them null and skips every step.
     */
    @Override
    public final void destroy() {
        // 移除蒙层
        if (mBaseMaskLayout != null) {
            // Removing the mask also removes the single ad view inside it.
            mFrameTarget.removeView((View) mBaseMaskLayout);
            mBaseMaskLayout = null;
        }
        else {
            // 移除视图
            if (isMainAd() && mParentAdView != null) {
                mFrameTarget.removeView(mParentAdView);
            }
            else {
                if (!mIsDouble && mNativeAdView != null) {
                    mFrameTarget.removeView(mNativeAdView);
                }
            }
        }

        // Only the main slot destroys the two views in the shared parent, so a double pair
        // releases them once.
        if (isMainAd() && mParentAdView != null) {
            NativeAdView nativeAdView1 = mParentAdView.findViewById(ResourceIds.id.ad_view_1);
            nativeAdView1.destroy();
            NativeAdView nativeAdView2 = mParentAdView.findViewById(ResourceIds.id.ad_view_2);
            nativeAdView2.destroy();
            mParentAdView = null;
        }

        if (!mIsDouble && mNativeAdView != null) {
            mNativeAdView.destroy();
            mNativeAdView = null;
        }

        if (mNativeAd != null) {
            // The paid-event listener is cleared before destroy, so the released ad holds no
            // callback into this object.
            mNativeAd.setOnPaidEventListener(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    public final void hideNative() {
        if (mAppActivity != null) {
            // This does nothing until setup has supplied an activity; the hiding itself runs on
            // the UI thread.
            mAppActivity.runOnUiThread(new HideNativeAdRunnable(this));
        }
    }

    public final NativeAd getNativeAd() {
        return mNativeAd;
    }

    @Override
    public final boolean isAdLoaded() {
        return mIsLoaded;
    }

    @Override
    public final boolean isDouble() {
        return mIsDouble;
    }

    @Override
    public final boolean isMainAd() {
        // Example: single mode gives true, double slot 1 gives true, and double slot 2 gives
        // false.
        return !mIsDouble || (mIsDouble && mDoubleIndex == 1);
    }

    @Override
    public final boolean isNativeAd() {
        return true;
    }

    @Override
    public final void onPause() {
        // Stopping the countdown while paused keeps the display time from running out in the
        // background.
        endCountdown();
    }

    @Override
    public final void onResume() {
        // The restart begins from mLeftDisplayTime, so the remaining time carries over only if it
        // was stored through setLeftDisplayTime.
        startCountdown();
    }

    public final void onShowSuccess() {
        mListener.onAdShow(mAdItem);
    }

    /**
     * Marks the show as finished with an error message, but only the main slot notifies the
     * listener, so a double pair reports one failure.
     */
    public final void onShowFail() {
        mHasShowCompleted = true;
        mAdItem.mErrCode = "";
        mAdItem.mErrMsg = "nativeAdView init fail";

        if (isMainAd()) {
            mListener.onAdShowFail(null, mAdItem);
        }
    }

    @Override
    public final void requestAd() {
        if (mAppActivity == null) {
            return;
        }

        ToolsLogUtils.i(TAG, "requestAd");
        impRequestNativeAds();
    }

    /**
     * Must run before requestAd or showNative, because it supplies the activity, target frame and
     * listener, and fills the style list that getNativeAdResId indexes.
     */
    public final void setup(Activity activity, boolean isGuaranteeAd, int index, float priority, String adUnitId,
                      FrameLayout frameLayout, AdmobWaterfallAdListener listener, long concurrencyIndex,
                      int curRound) {
        mAppActivity = activity;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = adUnitId;
        mFrameTarget = frameLayout;
        mListener = listener;
        mConcurrencyIndex = concurrencyIndex;
        mCurRound = curRound;
        mAdType = "nativeAd";
        mAdItem = this;

        initStyleResIdList();
    }

    /**
     * Records the mode, the parent and the revenue list before checking the load state, so even a
     * failed show leaves them set and mHasShowed true.
     */
    public final void showNative(boolean isDouble, int doubleIndex, View parentAdView,
                           String revenueValueList) {
        if (mAppActivity == null) {
            return;
        }

        StringLogUtil.log("doShowAd revenueValueList=", revenueValueList, TAG);
        if (mAppActivity == null) {
            return;
        }

        ToolsLogUtils.i(TAG, "showNative" +
                " isDouble=" + isDouble +
                ", doubleIndex=" + doubleIndex +
                ", parentView=" + parentAdView +
                ", revenueValueList=" + revenueValueList
        );
        mIsDouble = isDouble;
        mDoubleIndex = doubleIndex;
        mParentAdView = parentAdView;
        mRevenueValueList = revenueValueList;
        mHasShowed = true;

        ToolsLogUtils.i(TAG, "showNative");
        // Without a loaded ad, the show ends at once with "ad not load", and the failure is
        // reported on the UI thread.
        if (!mIsLoaded) {
            ToolsLogUtils.i(TAG, "no full ad");
            mHasShowCompleted = true;
            mAdItem.mErrCode = "";
            mAdItem.mErrMsg = "ad not load";

            mAppActivity.runOnUiThread(new ShowFailNotifyRunnable(this));
            return;
        }

        Runnable runnable = new ShowNativeAdRunnable(this);
        // The view is built on a worker thread, and ShowNativeAdRunnable runs as the callback once
        // the build finishes.
        initNativeAdView(mNativeAd, runnable);
    }

    /**
     * Does the same as the static setNativeAdView, but is reachable from outside the package.
     */
    public final void setAdView(NativeAdView nativeAdView) {
        mNativeAdView = nativeAdView;
    }
}

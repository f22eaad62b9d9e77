/*
 * Runs one native banner slot through its load cycle across threads. requestAd starts
 * AdRequestTask on a new thread, and the SDK listeners store the NativeAd and start
 * InflateAdViewTask. PopulateViewRunnable then fills, attaches and animates the view on the UI
 * thread. setup sets mAdItem to this and destroy clears it, and each callback passes it to
 * BannerAdMgr.isCurrentItem to decide whether to carry on. setVisibility adds up on-screen time in
 * displayTime across show and hide calls.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Native-ad banner slot: requests a native ad, inflates and fills a NativeAdView, and adds it to
 * the host frame hidden until setVisibility shows it. The static get, set and relay methods give
 * the task and listener classes in this package access to private state.
 */
public class BannerAdNative extends AdItem {
    private static final String TAG = "BannerAdNative";

    /**
     * Self reference set by setup and cleared first in destroy. Callbacks read it through
     * getAdItem, so once the banner is destroyed they pass null to BannerAdMgr.
     */
    private AdItem mAdItem = null;
    private Activity mAppActivity = null;
    private FrameLayout mFrameTarget = null;
    private FrameLayout.LayoutParams mBannerLayoutInfo = null;
    /**
     * Wall-clock milliseconds stamped by AdRequestTask just before each load. The listeners
     * subtract it from the current time to log how long the request took.
     */
    private long mLastLoadNativeAdTime = 0;
    /**
     * When true, requests are built as AdManagerAdRequest instead of AdRequest. The flag is also
     * passed along with paid events.
     */
    private boolean mUseAdManagerRequest = false;

    /**
     * Inflated view and loaded ad owned by this banner; destroy releases both and sets them to
     * null.
     */
    private NativeAdView mNativeAdView = null;
    private NativeAd mNativeAd = null;

    /**
     * Static, so it is shared by every instance, and the most recent setup call replaces it for
     * all of them.
     */
    private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;

    /**
     * Must run before requestAd, because requestAd and impRequestNativeAds return early while
     * mAppActivity is null. It also fills the inherited index, priority, adUnitId and type fields.
     */
    public void setup(Activity activity, int _index, float _priority, String _adUnitId, FrameLayout adViewLayout, FrameLayout.LayoutParams adViewLayoutInfo, AdmobBannerAdTrackListener in_listener, boolean useAdManagerRequest) {
        mAppActivity = activity;
        index = _index;
        priority = _priority;
        adUnitId = _adUnitId;
        mFrameTarget = adViewLayout;
        mBannerLayoutInfo = adViewLayoutInfo;

        mBannerAdTrackListener = in_listener;
        mUseAdManagerRequest = useAdManagerRequest;
        type = AdType.Native;

        mAdItem = this;
    }

    public void requestAd() {
        if (mAppActivity == null)
            return;

        ToolsLogUtils.i(TAG,"requestAd");
        impRequestNativeAds();
    }

    @Override
    public void setVisibility(int visibility, String label) {
        ToolsLogUtils.i(TAG,"setVisibility " + (visibility == View.VISIBLE));

        // The label is stored before any early return, so paid events report the latest label even
        // when the visibility change is ignored.
        this.label = label;
        // Does nothing until the ad has loaded and its view has been inflated, or when the view
        // already has the requested visibility.
        if (isLoaded() && mNativeAdView != null) {
            if(mNativeAdView.getVisibility() == visibility) {
                ToolsLogUtils.i(TAG,"setVisibility mNativeAdView.getVisibility() == visibility, return");
                return;
            }

            long curTime = new Date().getTime();
            ToolsLogUtils.d(TAG,"setVisibility curTime=" + curTime);

            // Tally in ms: showing at time 1000 sets lastDisplayTime to 1000. Hiding at 4000 adds
            // 3000 to displayTime and resets lastDisplayTime to 0, so a later INVISIBLE-to-GONE
            // change adds nothing.
            if(lastDisplayTime > 0)
            {
                long tmpDis = curTime - lastDisplayTime;
                // Math.max stops a backward clock step from taking time off the total.
                displayTime += Math.max(0, tmpDis);

                ToolsLogUtils.d(TAG,"setVisibility mLastDisplayTime=" + lastDisplayTime + ", mDisplayTime=" + displayTime);
            }
            if(visibility == View.VISIBLE)
            {
                lastDisplayTime = curTime;
            }
            else
            {
                lastDisplayTime = 0;
            }
            ToolsLogUtils.d(TAG,"setVisibility mLastDisplayTime=" + lastDisplayTime);

            mNativeAdView.setVisibility(visibility);
            // Only a change to VISIBLE clears pendingDisplay and fires the show callback, the
            // analytics event and BannerAdMgr.onBannerShown.
            if (visibility == View.VISIBLE) {
                pendingDisplay = false;
                AdmobAdMgr.onBannerShowCallback();
                ToolsLogUtils.d(TAG,"setVisibility adItem.mLastDisplayTime=" + mAdItem.lastDisplayTime);

                // Firebase: Banner显示成功
                FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Show_Success", true);

                BannerAdMgr.onBannerShown(mAdItem);
            }
        } else {
            ToolsLogUtils.i(TAG,"setVisibility isLoaded" + !isLoaded() + ", mNativeAdView=" +  mNativeAdView + ", return");
        }
    }

    @Override
    public void destroy() {
        // Cleared first, so callbacks still in flight see a null item and fail the current-item
        // checks.
        mAdItem = null;
        if (mNativeAdView != null) {
            // Animations are cleared and the view is detached from the frame before the view
            // itself is destroyed.
            endBreathAnim(mNativeAdView);
            mFrameTarget.removeView(mNativeAdView);
            mNativeAdView.destroy();
            mNativeAdView = null;
        }
        if (mNativeAd != null) {
            // The revenue listener is detached before the ad is destroyed and cleared, because
            // that listener reads the ad back from this banner.
            mNativeAd.setOnPaidEventListener(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
        mFrameTarget = null;
        mBannerLayoutInfo = null;
    }

    private void impRequestNativeAds() {
        if (mAppActivity == null)
            return;

        // Each call starts a new Thread, so the request is built off the calling thread.
        new Thread(new AdRequestTask(this)).start();
    }

    /**
     * Package-level accessors and relays, so the task, listener and runnable classes can read and
     * drive this banner's private state; they add no logic.
     */
    static long getLastLoadNativeAdTime(BannerAdNative bannerAd){
        return bannerAd.mLastLoadNativeAdTime;
    }
    static boolean isUseAdManagerRequest(BannerAdNative bannerAd){
        return bannerAd.mUseAdManagerRequest;
    }
    static Activity getAppActivity(BannerAdNative bannerAd) {return bannerAd.mAppActivity;}
    static AdItem getAdItem(BannerAdNative bannerAd) {
        return bannerAd.mAdItem;
    }
    static AdmobBannerAdTrackListener getBannerAdTrackListener(){
        return mBannerAdTrackListener;
    }
    static FrameLayout getFrameTarget(BannerAdNative bannerAd) {return bannerAd.mFrameTarget;}
    static void setLastLoadNativeAdTime(BannerAdNative bannerAd, long lastLoadNativeAdTime){
        bannerAd.mLastLoadNativeAdTime = lastLoadNativeAdTime;
    }
    static void setNativeAdView(BannerAdNative bannerAd, NativeAdView nativeAdView){
        bannerAd.mNativeAdView = nativeAdView;
    }
    static void setNativeAd(BannerAdNative bannerAd, NativeAd nativeAd){
        bannerAd.mNativeAd = nativeAd;
    }
    static NativeAd getNativeAd(BannerAdNative bannerAd) {
        return bannerAd.mNativeAd;
    }

    static void relayAddBannerView(BannerAdNative bannerAd, NativeAdView adView){
        bannerAd.addBannerView(adView);
    }
    static void relayStartBreathAnim(BannerAdNative bannerAd, NativeAdView adView){
        bannerAd.startBreathAnim(adView);
    }
    static void relayInitNativeAdView(BannerAdNative bannerAd, NativeAd nativeAd){
        bannerAd.initNativeAdView(nativeAd);
    }
    static void relayPopulateNativeAdView(BannerAdNative bannerAd, NativeAd nativeAd, NativeAdView adView){
        bannerAd.populateNativeAdView(nativeAd, adView);
    }

    /**
     * Inflation happens on a new worker thread. The filled view reaches the frame later, through
     * PopulateViewRunnable on the UI thread.
     */
    private void initNativeAdView(NativeAd nativeAd) {
        new Thread(new InflateAdViewTask(this, nativeAd)).start();
    }




    /**
     * Registers each asset view with the NativeAdView, then fills it from the ad. A missing
     * call-to-action, store or star rating makes its view INVISIBLE, and a missing icon makes the
     * icon view GONE.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Assign each asset to a view.
        TextView title = (TextView) adView.findViewById(ResourceIds.id.native_title);
        adView.setHeadlineView(title);
        // Selecting the headline TextView lets a marquee ellipsize setting in the layout scroll
        // long titles.
        title.setSelected(true);
        // The clickable call-to-action is the btn_mask view. The visible label native_cta_btn is a
        // separate view that gets the same text further down.
        adView.setCallToActionView(adView.findViewById(ResourceIds.id.btn_mask));
        TextView cta_btn = (Button) adView.findViewById(ResourceIds.id.native_cta_btn);
        adView.setIconView(adView.findViewById(ResourceIds.id.native_icon_image));
        adView.setStarRatingView(adView.findViewById(ResourceIds.id.rating_bar));
        adView.setStoreView(adView.findViewById(ResourceIds.id.ad_store));
        ImageView native_img = adView.findViewById(ResourceIds.id.native_image);

        // Glide loads the main image into native_image asynchronously, using the application
        // context. When the ad has no media content, the model passed is null.
        RequestBuilder<Drawable> builder = Glide.with(mAppActivity.getApplicationContext())
                .load(nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getMainImage() : null)
                .downsample(DownsampleStrategy.d);
        builder.into(native_img);

        ToolsLogUtils.i(TAG,"populateNativeAdView Headline=" + nativeAd.getHeadline());
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ToolsLogUtils.i(TAG,"populateNativeAdView CallToAction=" + nativeAd.getCallToAction());
        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            cta_btn.setText(nativeAd.getCallToAction());
        }

        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                // The icon is loaded from the ad's drawable through Glide with the same
                // downsampling as the main image.
                builder = Glide.with(mAppActivity.getApplicationContext())
                        .load(nativeAd.getIcon().getDrawable())
                        .downsample(DownsampleStrategy.d);
                builder.into((ImageView) adView.getIconView());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        // Repeats the store visibility and text from the block above, and also shows or hides the
        // store image along with it.
        View store_Img = adView.findViewById(ResourceIds.id.ad_storeimg);
        if(store_Img!=null){
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
                store_Img.setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
                store_Img.setVisibility(View.VISIBLE);
            }
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Bound last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    private void addBannerView(NativeAdView adView) {
        try {
            // The layout params from setup replace whatever params the view got at inflation.
            adView.setLayoutParams(mBannerLayoutInfo);
            mFrameTarget.addView(adView);
            mFrameTarget.requestLayout();
        } catch (Exception e) {
            ToolsLogUtils.i(TAG,"addBannerView exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops the animations that startBreathAnim runs on the arrow and the CTA button, and also
     * clears any animation on the icon.
     */
    private void endBreathAnim(NativeAdView adView){
        if (adView == null || mAppActivity == null) return;
        ArrayList<View> nativeViews = new ArrayList<View>();
        nativeViews.add(adView.findViewById(ResourceIds.id.native_icon_image));
        nativeViews.add(adView.findViewById(ResourceIds.id.native_img_arrow));
        nativeViews.add(adView.findViewById(ResourceIds.id.native_cta_btn));
        for (View v :nativeViews){ v.clearAnimation(); }
    }

    /**
     * The arrow squeezes to 90% width around its centre while it slides from -24% to +6% of its
     * own width. Each stroke takes 600 ms, and an INFINITE repeat count keeps it reversing forever.
     * The CTA button scales to 90% on both axes in the same rhythm.
     */
    private void startBreathAnim(NativeAdView adView) {
        if (adView == null || mAppActivity == null) return;
        View view = adView.findViewById(ResourceIds.id.native_img_arrow);
        ScaleAnimation scaleAni_h = new ScaleAnimation(1.0f, 0.9f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAni_h.setDuration(600);
        scaleAni_h.setRepeatCount(Animation.INFINITE);
        scaleAni_h.setRepeatMode(Animation.REVERSE);
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                -0.24f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.06f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);
        translateAnimation.setDuration(600);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        // Passing true makes both child animations share one interpolator, the one set below.
        AnimationSet setData = new AnimationSet(true);
        setData.addAnimation(scaleAni_h);
        setData.addAnimation(translateAnimation);

        setData.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(setData);

        View cta_view = adView.findViewById(ResourceIds.id.native_cta_btn);
        // The CTA animation sits outside the set, so it gets its own interpolator.
        Animation action = new ScaleAnimation(
                1.0f, 0.9f, 1.0f, 0.90f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        action.setDuration(600);
        action.setRepeatCount(Animation.INFINITE);
        action.setRepeatMode(Animation.REVERSE);
        action.setInterpolator(new AccelerateDecelerateInterpolator());
        cta_view.startAnimation(action);

    }
}

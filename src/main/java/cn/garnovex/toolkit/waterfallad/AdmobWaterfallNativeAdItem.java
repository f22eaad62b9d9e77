/*
 * Loads and shows one AdMob native ad as a single step of an ad waterfall, reporting each outcome
 * to an AdmobWaterfallAdListener. initData must run first: it supplies the activity, ad unit,
 * target FrameLayout and listener that every later call checks or uses. requestAd builds an
 * AdLoader on the UI thread; the loaded NativeAd is stored and mIsLoaded is set. doShowAd then
 * inflates the ad view into the target frame and starts a five-second countdown, after which
 * return buttons appear that dismiss the ad through hideNative. destroy detaches and releases both
 * the view and the ad.
 */
package cn.garnovex.toolkit.waterfallad;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.garnovex.toolkit.AdmobLibrary;
import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.FirebaseAnalyticsLibrary;
import cn.garnovex.toolkit.ThinkingAnalyticsLibrary;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.R;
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
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.Objects;

public class AdmobWaterfallNativeAdItem extends AdmobWaterfallAdBaseItem {

    // UI Main
    private AppActivity mAppActivity = null;
    /**
     * Container the ad view is added to and removed from; supplied by initData and assumed
     * non-null once a show or destroy runs.
     */
    private FrameLayout mFrameTarget = null;

    // For Debugging
    private long mLastLoadNativeAdTime = 0;
    private String TAG = "WaterfallAd";
    private String TraceKey = "req_water_fall_ad";

    // Listener
    private AdmobWaterfallAdListener mListener = null;

    // Local Variable
    private NativeAd mNativeAd = null;
    private NativeAdView mNativeAdView = null;
    /**
     * Shared layout params whose gravity comes from m_NativeGravityTag; reset to fresh
     * WRAP_CONTENT params each time an ad loads.
     */
    private FrameLayout.LayoutParams mNativeLayoutInfo = null;
    /**
     * 0 means bottom-centre, 1 (the default) means centre, and any other value means top-centre.
     */
    private int m_NativeGravityTag = 1;
    /**
     * Read by addBannerView when the view is first attached, so a hide that runs before the view
     * exists still leaves it GONE.
     */
    private boolean m_NativeVisible = false;

    // Countdown For Native
    private TextView mNativeCountdownText = null;
    private Button mNativeReturnButton = null;
    private Button mNativeReturnButton2 = null;
    private ImageView mNativeReturnButtonBg = null;
    /**
     * Stays false until the countdown finishes; both return buttons ignore clicks while it is
     * false.
     */
    private boolean mIsReturnNative = false;

    private boolean mIsLoaded = false;

    /**
     * Always this item once initData has run; passed to every listener callback so the container
     * can tell which waterfall step answered.
     */
    private AdmobWaterfallAdBaseItem mAdItem = null;

    /**
     * Applies the gravity from m_NativeGravityTag, attaches the view to mFrameTarget and sets its
     * visibility from m_NativeVisible. Any exception, such as the view already having a parent, is
     * printed and ignored, so the view may stay detached.
     */
    private void addBannerView(NativeAdView banner) {
        try {
            if(mNativeLayoutInfo == null) {
                mNativeLayoutInfo = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            if (m_NativeGravityTag == 0) {
                mNativeLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER;
            } else if (m_NativeGravityTag == 1) {
                mNativeLayoutInfo.gravity = Gravity.CENTER;
            } else {
                mNativeLayoutInfo.gravity = Gravity.TOP | Gravity.CENTER;
            }
            banner.setLayoutParams(mNativeLayoutInfo);
            mFrameTarget.addView(banner);
            banner.setVisibility(m_NativeVisible ? View.VISIBLE : View.GONE);
            mFrameTarget.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently before initData has supplied an activity. The load itself runs inside
     * runOnUiThread, so this method returns before any listener callback fires.
     */
    private void impRequestNativeAds() {
        if (mAppActivity == null) {
            return;
        }

        FenvoTorLog.i(TAG, "impRequestNativeAds");
        ThinkingAnalyticsLibrary.trackEventByName("ad_native_request");

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Trace
                Trace mTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                mTrace.start();
                mTrace.putAttribute("type", "native");
                mTrace.putAttribute("index", Integer.toString(mIndex));

                // Request
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                // Video starts muted and any media aspect ratio is accepted.
                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
                        .build();

                String curAdsUnitID = mAdUnitId;
                // The guarantee flag only changes the log line; the same unit ID is requested
                // either way.
                if (mIsGuaranteeAd) {
                    FenvoTorLog.i(TAG, "index="+mIndex+", curAdsUnitID=" + curAdsUnitID + ", 兜底");
                }
                else {
                    FenvoTorLog.i(TAG, "index="+mIndex+", curAdsUnitID=" + curAdsUnitID);
                }

                mLastLoadNativeAdTime = new Date().getTime();

                AdLoader adLoader = new AdLoader.Builder(mAppActivity, curAdsUnitID)
                        .withNativeAdOptions(adOptions)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                                FenvoTorLog.i(TAG, "Native Ads onUnifiedNativeAdLoaded!");
                                // Only stores the ad and fresh layout params; readiness is
                                // signalled by onAdLoaded, which sets mIsLoaded and notifies the
                                // listener.
                                int index = mIndex;
                                FenvoTorLog.i(TAG, "loaded index="+index);
                                mNativeAd = nativeAd;
                                mNativeLayoutInfo = new FrameLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                FenvoTorLog.i(TAG, "Native Ads onAdLoaded!");

                                FirebaseAnalyticsLibrary.trackEvent2("ad_native", "ad_native_state", "success");

                                long requestTime = new Date().getTime();
                                // Latency in milliseconds; for example, 2350 ms is logged as 2.35
                                // through the division by 1000.0f.
                                long costTime = requestTime - mLastLoadNativeAdTime;
                                FenvoTorLog.i(TAG, "Native onAdLoaded !!" + " index="+ mIndex +" Time=" + costTime/1000.0f);

                                ThinkingAnalyticsLibrary.trackEventByName("ad_native_request_success");
                                FirebaseAnalyticsLibrary.trackEvent3("AD_NATIVE", "AD_NATIVE_STATE", "SUCCESS");

                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE", "NATIVE");
                                bundle.putBoolean("LOW_MEM", AdmobWaterfallContainerLibrary.isLowMemoryDevice());
                                bundle.putInt("INDEX", getIndex());

                                FirebaseAnalyticsLibrary.trackEventTaichi("AD_LOADED", bundle);

                                mTrace.putAttribute("state", "success");
                                mTrace.stop();

                                // showNative relies on this flag, so an ad stored by
                                // onNativeAdLoaded cannot be shown until this callback has run.
                                mIsLoaded = true;
                                mHasResponse = true;
                                mListener.onAdLoaded(mAdItem,costTime);
                            }

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                FenvoTorLog.i(TAG, "Native onAdClicked!!");
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                String reason = "";
                                // Only four error codes get a text; any other code leaves reason
                                // empty in the logs and analytics events.
                                switch (loadAdError.getCode()) {
                                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                        reason = "Internal error";
                                        break;
                                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                        reason = "Invalid request";
                                        break;
                                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                        reason = "Network Error";
                                        break;
                                    case AdRequest.ERROR_CODE_NO_FILL:
                                        reason = "No fill";
                                        break;
                                }
                                long requestTime = new Date().getTime();
                                long costTime = requestTime - mLastLoadNativeAdTime;
                                FenvoTorLog.e(TAG, "Native Ads Faild->reason:" + reason + " index="+mIndex+" Time=" + costTime/1000.0f);

                                ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_native_request_fail", "error_message", reason);
                                FirebaseAnalyticsLibrary.trackEvent3("AD_NATIVE", "AD_NATIVE_STATE;AD_NATIVE_ERROR_CODE", "FAIL;" + reason);

                                mTrace.putAttribute("state", "fail");
                                mTrace.stop();

                                // mIsLoaded is left unchanged here; the listener receives the SDK
                                // error together with this item and the elapsed time.
                                mHasResponse = true;
                                mListener.onAdLoadError(loadAdError,mAdItem,costTime);
                            }
                        }).build();

                // The request waits at most 30 seconds for an HTTP response.
                adLoader.loadAd(new AdRequest.Builder()
                        .setHttpTimeoutMillis(30*1000)
                        .build());

                FirebaseAnalyticsLibrary.trackEvent2("AD_NATIVE", "AD_NATIVE_STATE", "REQUEST");
                FenvoTorLog.i(TAG, "requestNativeAds!");
            }
        });
    }

    /**
     * Builds the view for a stored ad: inflates the layout without attaching it, binds the ad's
     * assets, attaches it through addBannerView and only then stores it in mNativeAdView. If an
     * earlier step throws, mNativeAdView keeps its previous value, and showNative reports a show
     * failure when that value is null.
     */
    private void initNativeAdView(NativeAd nativeAd) {
        try {
            NativeAdView adView = (NativeAdView) mAppActivity.getLayoutInflater().inflate(R.layout.layout_native_admob, mFrameTarget, false);
            String curAdsUnitID = mAdUnitId;

            // Revenue events are forwarded to AdmobLibrary with the label "full native" and the
            // unit ID captured when the view was built.
            nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    FenvoTorLog.i(TAG, "native onPaidEvent");
                    AdmobLibrary.onMyPaidEvent(adValue, "full native", curAdsUnitID, mNativeAd.getResponseInfo());
                }
            });
            populateNativeAdView(nativeAd, adView);
            addBannerView(adView);
            mNativeAdView = adView;

            // The countdown text and the return controls live inside the ad layout; the controls
            // start hidden until startCountdown finishes.
            mNativeCountdownText = mNativeAdView.findViewById(R.id.native_returnAnim_text);
            mNativeReturnButtonBg = mNativeAdView.findViewById(R.id.native_returnButton_bg);
            mNativeReturnButtonBg.setVisibility(View.GONE);
            mNativeReturnButton = mNativeAdView.findViewById(R.id.native_returnButton);
            mNativeReturnButton.setVisibility(View.GONE);
            mNativeReturnButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!mIsReturnNative) {
                        return;
                    }
                    FenvoTorLog.i(TAG, "return button onClick");
                    hideNative();
                }
            });

            mNativeReturnButton2 = mNativeAdView.findViewById(R.id.native_returnButton2);
            mNativeReturnButton2.setVisibility(View.GONE);
            mNativeReturnButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!mIsReturnNative) {
                        return;
                    }
                    FenvoTorLog.i(TAG, "return button onClick");
                    hideNative();
                }
            });

        } catch (Exception e) {
            FenvoTorLog.i(TAG, "onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Registers each asset view with the NativeAdView and fills it from the ad, then calls
     * setNativeAd. If the layout lacks an ID, requireNonNull throws NullPointerException, which
     * initNativeAdView catches.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());

        ((MediaView)Objects.requireNonNull(adView.getMediaView())).setMediaContent(nativeAd.getMediaContent());

        // A missing body or call-to-action becomes INVISIBLE and keeps its space, while a missing
        // icon becomes GONE and gives its space up.
        if (nativeAd.getBody() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView()))
                    .setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
        // Video callbacks only log the end of playback; ads without video just log that.
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            VideoController vc = nativeAd.getMediaContent().getVideoController();
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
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
     * Counts down five seconds in one-second ticks, showing whole seconds rounded up; for example,
     * remain 4999 gives 4 + 1, shown as "5s". When it finishes it hides the text, reveals both
     * return buttons and the background, and enables their clicks.
     */
    private void startCountdown() {
        CountDownTimer countDown = new CountDownTimer(5000,1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long remain) {
                if(mNativeCountdownText != null) {
                    mNativeCountdownText.setText(remain / 1000 + 1 + "s");
                }
            }
            public void onFinish() {
                // Fields are copied to locals and null-checked because destroy can clear the view
                // before the timer ends.
                TextView countdown = mNativeCountdownText;
                Button returnButton = mNativeReturnButton;
                Button returnButton2 = mNativeReturnButton2;
                ImageView returnBg = mNativeReturnButtonBg;
                if (countdown != null) {
                    countdown.setVisibility(View.GONE);
                }
                if (returnButton != null) {
                    returnButton.setVisibility(View.VISIBLE);
                }
                if (returnButton2 != null) {
                    returnButton2.setVisibility(View.VISIBLE);
                }
                if (returnBg != null) {
                    returnBg.setVisibility(View.VISIBLE);
                }
                mIsReturnNative = true;
            }
        };
        countDown.start();
    }

    /**
     * Removes the view from the frame before destroying it, and clears the paid-event listener
     * before destroying the ad. Each part is skipped when it is already null.
     */
    @Override
    public void destroy(){
        if(mNativeAdView != null)
        {
            mFrameTarget.removeView(mNativeAdView);
            mNativeAdView.destroy();
            mNativeAdView = null;
        }
        if(mNativeAd != null) {
            mNativeAd.setOnPaidEventListener(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    @Override
    public void doShowAd() {
        if(mAppActivity == null) {
            return;
        }
        FenvoTorLog.i(TAG, "doShowAd");

        showNative();
    }

    /**
     * Returns 0 when no view exists; a view that has not been laid out yet also reports height 0.
     */
    public float getNativeHeight() {
        if (mNativeAdView != null) {
            int height = mNativeAdView.getHeight();
            FenvoTorLog.i(TAG, "getNativeHeight = " + height);
            return height;
        }
        return 0;
    }

    /**
     * Clears the visibility flag at once, then hides the view on the UI thread and tells the
     * listener the ad was dismissed. With no activity set, nothing is hidden and the listener is
     * not called.
     */
    public void hideNative(){
        m_NativeVisible = false;
        if(mAppActivity != null) {
            mAppActivity.runOnUiThread (new Runnable() {
                @Override
                public void run () {
                    if(mNativeAdView != null) {
                        mNativeAdView.setVisibility(View.GONE);
                        FenvoTorLog.i(TAG, "hide native!");
                    }
                    mHasShowCompleted = true;
                    mListener.onAdDismiss(mAdItem);
                }
            });
        }
    }

    /**
     * Must run before any other call. Appends the container index to the log tag, for example
     * "WaterfallAd" with index 2 becomes "WaterfallAd2".
     */
    public void initData(AppActivity appActivity, boolean isGuaranteeAd, int index, float priority, String adUnitId, FrameLayout frameTarget, AdmobWaterfallAdListener listener,int containerIndex) {
        mAppActivity = appActivity;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = adUnitId;
        mFrameTarget = frameTarget;
        mListener = listener;
        mContainerIndex = containerIndex;
        TAG = TAG + containerIndex;
        mAdType = "nativeAd";
        mAdItem = this;
    }

    public boolean isNativeAdLoaded(){
        return mIsLoaded;
    }

    /**
     * Returns silently when initData has not run; otherwise it starts an asynchronous load whose
     * outcome comes only through the listener.
     */
    @Override
    public void requestAd() {
        if(mAppActivity == null) {
            return;
        }
        FenvoTorLog.i(TAG, "requestAd");

        impRequestNativeAds();
    }

    /**
     * Stores the tag for later attachment and, if the view already exists, applies the same
     * gravity mapping on the UI thread. When no shared params exist, temporary params are built
     * and not kept.
     */
    public void setVerticalGravity(int gravityTag){
        m_NativeGravityTag = gravityTag;
        if(mAppActivity != null) {
            mAppActivity.runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    NativeAdView nativeAdView = mNativeAdView;
                    FrameLayout.LayoutParams fl = mNativeLayoutInfo;
                    if(nativeAdView != null){
                        if(fl == null) {
                            fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        }
                        if (m_NativeGravityTag == 0) {
                            fl.gravity = Gravity.BOTTOM | Gravity.CENTER;
                        } else if (m_NativeGravityTag == 1) {
                            fl.gravity = Gravity.CENTER;
                        } else {
                            fl.gravity = Gravity.TOP | Gravity.CENTER;
                        }
                        nativeAdView.setLayoutParams(fl);
                    }
                }
            });
        }
    }

    /**
     * Marks the item as shown even when showing fails. If nothing is loaded, it reports
     * onAdShowFail at once and marks the show as completed; otherwise the view is built on the UI
     * thread.
     */
    public void showNative(){
        if(mAppActivity == null) {
            return;
        }
        mHasShowed = true;

        FenvoTorLog.i(TAG, "showNative");

        if(!isNativeAdLoaded()){
            FenvoTorLog.i(TAG, "no full ad");
            mHasShowCompleted = true;
            mListener.onAdShowFail(null,mAdItem);
            return;
        }

        // Set before building the view so addBannerView attaches it VISIBLE.
        m_NativeVisible = true;
        mAppActivity.runOnUiThread (new Runnable() {
            public void run() {
                initNativeAdView(mNativeAd);
                // A null view means the layout step failed, so the listener gets onAdShowFail
                // instead of onAdShow.
                if (mNativeAdView != null) {
                    mNativeAdView.setVisibility(View.VISIBLE);
                    FenvoTorLog.i(TAG, "show native!");

                    ThinkingAnalyticsLibrary.trackEventByName("ad_native_show_success");
                    FirebaseAnalyticsLibrary.trackEvent2("AD_NATIVE", "AD_NATIVE_STATE", "SHOW");

                    // Clicks are locked again for each show, and the countdown starts over before
                    // onAdShow is reported.
                    mIsReturnNative = false;
                    startCountdown();

                    mListener.onAdShow(mAdItem);
                }else{
                    mHasShowCompleted = true;
                    mListener.onAdShowFail(null,mAdItem);
                }
            }
        });
    }

    /**
     * May return null before a load succeeds or after destroy.
     */
    public NativeAd getNativeAd(){
        return mNativeAd;
    }

    @Override
    public boolean isAdLoaded() {
        return isNativeAdLoaded();
    }

}

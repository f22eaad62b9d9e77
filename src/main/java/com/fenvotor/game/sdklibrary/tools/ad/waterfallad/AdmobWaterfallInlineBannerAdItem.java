/*
 * Loads one inline adaptive AdMob banner for a waterfall slot and shows it as a centred overlay
 * with a countdown before a close button appears. The expected order is initData, then requestAd,
 * which builds the AdView on the UI thread and reports request, load, failure or setup errors to
 * the AdmobWaterfallAdListener. After a successful load, doShowAd inflates the overlay into the
 * target frame, attaches the banner and starts the countdown. When the countdown ends, a timer
 * reveals the return button, and tapping it tears everything down through destroy and reports
 * onAdDismiss. The activity's onPause and onResume calls pause and resume the remaining countdown
 * time.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.AppResources;
import com.fenvotor.game.sdklibrary.tools.ExceptionLogUtils;
import com.fenvotor.game.sdklibrary.tools.TimeUtils;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One waterfall entry backed by an inline banner AdView; results travel back to the waterfall
 * through mListener, always with this item as the reported ad item.
 */
public class AdmobWaterfallInlineBannerAdItem extends AdmobWaterfallAdBaseItem {
    private Activity mAppActivity = null;
    private FrameLayout mFrameTarget = null;

    private TextView mNativeCountdownText = null;
    private Button  mNativeReturnButton = null;
    private Button  mMaskButton = null;
    private FrameLayout mNativeReturnParent = null;
    private ImageView mNativeReturnButtonBg = null;

    /**
     * Gate for the return button: it stays false until the close timer reveals the button, so
     * earlier taps are ignored.
     */
    private boolean mIsReturnNative = false;
    /**
     * Wall-clock start of the current request, used to work out how long the load or failure
     * callback took.
     */
    private long mLastLoadAdTime = 0;
    private String TAG = "WaterfallAdIB";
    private String TraceKey = "req_water_fall_ad";
    private AdmobWaterfallAdListener mListener = null;

    private FrameLayout mContentView = null;

    //load ad
    private AdView mLoadAdView = null;
    private boolean mIsLoaded = false;

    /**
     * Set to this in initData so the anonymous callbacks can hand the outer item to the listener.
     */
    private AdmobWaterfallAdBaseItem mAdItem = null;

    //timer
    private CountDownTimer mCountdownTimer = null;
    /**
     * Remaining display time in milliseconds, 15 seconds at first; each countdown tick overwrites
     * it, so a countdown restarted after onPause continues from where it stopped instead of from
     * 15 seconds.
     */
    private long mLeftDisplayTime = 15000;
    private Timer mShowCloseTimer = null;

    /**
     * Makes only the first load-or-fail callback count; this class never clears it, so later
     * callbacks for the same AdView are logged and ignored.
     */
    private boolean mFirstRequestFinish = false;

    /**
     * Cancels the countdown if one is running and drops the reference, so a repeat call or a later
     * startCountdown begins from a clean state.
     */
    private void endCountdown() {
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    /**
     * Cancels the close-button Timer if one is pending; safe to call when none exists.
     */
    private void endShowCloseTimer() {
        if (mShowCloseTimer != null) {
            mShowCloseTimer.cancel();
            mShowCloseTimer = null;
        }
    }

    /**
     * Builds and loads a fresh AdView; all work is posted to the UI thread because the AdView is
     * an Android view.
     */
    private void impRequestInlineBannerAd() {
        if (mAppActivity == null)
            return;
        ToolsLogUtils.i(TAG, "impRequestInlineBannerAd");

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String TAG = AdmobWaterfallInlineBannerAdItem.this.TAG;

                    // A Firebase Performance trace measures the request and is stopped with a
                    // success or fail state in the matching callback.
                    Trace reqAdTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                    reqAdTrace.start();
                    reqAdTrace.putAttribute("type", "inline banner");
                    reqAdTrace.putAttribute("index", Integer.toString(mIndex));

                    final String curAdsUnitID = mAdUnitId;

                    if (mIsGuaranteeAd)
                        ToolsLogUtils.i(TAG, "index="+mIndex+", curAdsUnitID=" + curAdsUnitID+", 兜底");
                    else
                        ToolsLogUtils.i(TAG, "index="+mIndex+", curAdsUnitID=" + curAdsUnitID);

                    // mStartTime from the base class gets the same value as mLastLoadAdTime, so
                    // both refer to this request's start.
                    mLastLoadAdTime = new Date().getTime();
                    mStartTime = mLastLoadAdTime;
                    ToolsLogUtils.e(TAG, "impRequestBannerAd!!");
                    mLoadAdView = new AdView(mAppActivity);
                    mLoadAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    mLoadAdView.setAdUnitId(curAdsUnitID);
                    // The adaptive size is based on the window width in dp from getAdWidth, so the
                    // banner fills the current width in the present orientation.
                    mLoadAdView.setAdSize(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(mAppActivity, getAdWidth()));
                    // Kept hidden while loading; initInlineBannerView makes it visible only when
                    // the ad is shown.
                    mLoadAdView.setVisibility(View.GONE);

                    mLoadAdView.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            ToolsLogUtils.i(TAG, "inline banner onPaidEvent");

                            // The revenue type depends on whether the item is shown as a reward
                            // ad, and the paid value is reported along with the revenue list
                            // stored by doShowInlineBannerAd.
                            String revenueType = mAdItem.IsShowAsRewardAd() ? "reward" : "full";
                            AdmobAdMgr.onMyPaidEvent(adValue, "inline", revenueType, mLoadAdView.getAdUnitId(), mLoadAdView.getResponseInfo(), mRevenueValueList);
                        }
                    });

                    // Create an ad listener to get notified when the ad is loaded.
                    mLoadAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded !");
                            int index = mIndex;
                            ToolsLogUtils.i(TAG, "loaded index=" + index);
                            // Guard against a second load or failure callback for this AdView, for
                            // example a refresh, so the waterfall hears about this item only once.
                            if (mFirstRequestFinish) {
                                ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded! has request, return");
                                return;
                            }
                            mFirstRequestFinish = true;

                            long loadedTime = TimeUtils.currentTimeMillis();
                            // Load time in milliseconds; for example, a load 1500 ms after the
                            // request is logged as Time=1.5.
                            long costTime = (loadedTime - mLastLoadAdTime);
                            ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded !! index="+mIndex+" Time="+((float)costTime / 1000.0f));

                            reqAdTrace.putAttribute("state", "success");
                            reqAdTrace.stop();

                            // mIsLoaded drives isAdLoaded, mHasResponse marks that this slot
                            // answered, and mLoadedTime records when it became ready.
                            mIsLoaded = true;
                            mHasResponse = true;
                            mLoadedTime = TimeUtils.currentTimeMillis();

                            // The result type and error are set on the item before the listener is
                            // told, so a listener reading them sees the new state.
                            mAppActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdItem.mResultType = RESULT_TYPE.RESULT_LOADED;
                                    mAdItem.mLoadAdError = null;
                                    mListener.onAdLoaded(mAdItem, costTime);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
                            if (mFirstRequestFinish) {
                                ToolsLogUtils.i(TAG, "Inline Banner onAdFailedToLoad! has request, return");
                                return;
                            }
                            mFirstRequestFinish = true;

                            // Codes 0 to 3 map to readable reasons for the log only; any other
                            // code keeps the initial reason string.
                            final int code = errorCode.getCode();
                            String reason = "??????";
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
                            }

                            long failedTime = TimeUtils.currentTimeMillis();
                            final long costTime = (failedTime - mLastLoadAdTime);
                            ToolsLogUtils.e(TAG,"Inline Banner onAdFailedToLoad->reason:" + reason + " index="+mIndex+" Time="+((float)costTime / 1000.0f));

                            reqAdTrace.putAttribute("state", "fail");
                            reqAdTrace.stop();

                            // mIsLoaded stays false on failure, so isAdLoaded keeps reporting
                            // false; the LoadAdError is handed to the listener with the elapsed
                            // time.
                            mHasResponse = true;
                            mAppActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdItem.mResultType = RESULT_TYPE.RESULT_LOAD_ERROR;
                                    mAdItem.mLoadAdError = errorCode;
                                    mListener.onAdLoadError(errorCode, mAdItem, costTime);
                                }
                            });

                        }

                        @Override
                        public void onAdOpened() {
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdClicked() {
                            // Code to be executed when the user clicks on an ad.
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                            super.onAdClosed();
                        }
                    });

                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Start loading the ad in the background.
                    mLoadAdView.loadAd(adRequest);

                    // onAdRequest is sent after loadAd is called, so the waterfall knows this slot
                    // is in flight.
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onAdRequest(mAdItem);
                        }
                    });
                } catch (Exception e) {
                    String ExTAG = AdmobWaterfallInlineBannerAdItem.this.TAG;
                    ToolsLogUtils.i(ExTAG, "impRequestInlineBannerAd run exception e="+e.getMessage());
                    e.printStackTrace();

                    mHasResponse = true;
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdItem.mResultType = RESULT_TYPE.RESULT_TRY_LOAD_ERROR;
                            mAdItem.mLoadAdError = null;
                            mListener.onAdTryLoadError(mAdItem);
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the countdown text and return button in the inflated overlay, hides the button and its
     * background until the countdown ends, and scales them to the configured close size.
     */
    private void initCountdownUI() {
        mNativeCountdownText = (TextView) mContentView.findViewById(AppResources.id.ad_countdown);
        mNativeReturnParent = (FrameLayout) mContentView.findViewById(AppResources.id.return_button_parent);
        mNativeReturnButtonBg = (ImageView) mContentView.findViewById(AppResources.id.return_button_bg);
        if (mNativeReturnButtonBg != null)
            mNativeReturnButtonBg.setVisibility(View.GONE);

        mNativeReturnButton = (Button) mContentView.findViewById(AppResources.id.returnButton);
        if (mNativeReturnButton != null) {
            mNativeReturnButton.setVisibility(View.GONE);
            mNativeReturnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Taps are ignored until startShowCloseTimer sets mIsReturnNative, which
                    // happens only after the countdown has finished.
                    if (mIsReturnNative == false)
                        return;

                    ToolsLogUtils.i(TAG, "return button onClick");
                    hideView();
                }
            });

            ViewGroup.MarginLayoutParams returnParentParams = (ViewGroup.MarginLayoutParams) mNativeReturnParent.getLayoutParams();
            ViewGroup.MarginLayoutParams returnBtnParams = (ViewGroup.MarginLayoutParams) mNativeReturnButton.getLayoutParams();
            ViewGroup.MarginLayoutParams returnBgParams = (ViewGroup.MarginLayoutParams) mNativeReturnButtonBg.getLayoutParams();

            int oldVWidth = returnBtnParams.width;
            // The layout size is scaled by the close-size setting over 32; for example, a setting
            // of 48 turns a 60 px button into 90 px. This relies on the layout giving the button a
            // fixed pixel width rather than a WRAP_CONTENT or MATCH_PARENT constant.
            int newSize = (int) (AdmobWaterfallContainer.getNativeAdCloseSize() / 32.0f * oldVWidth);
            int newBgSize = (int) (AdmobWaterfallContainer.getNativeAdCloseSize() / 32.0f * oldVWidth);
            returnParentParams.width = newSize;
            returnParentParams.height = newSize;
            returnBtnParams.width = newBgSize;
            returnBtnParams.height = newBgSize;
            returnBgParams.width = newBgSize;
            returnBgParams.height = newBgSize;

            mNativeReturnParent.setLayoutParams(returnParentParams);
            mNativeReturnButton.setLayoutParams(returnBtnParams);
            mNativeReturnButtonBg.setLayoutParams(returnBgParams);
        }
    }

    /**
     * Inflates the overlay into mFrameTarget, moves the loaded AdView into its banner container
     * and sets up the countdown controls; it needs mLoadAdView to exist.
     */
    private void initInlineBannerView() {
        try {
            ToolsLogUtils.i(TAG,"initInlineBannerView!");
            LayoutInflater li = mAppActivity.getLayoutInflater();
            mContentView = (FrameLayout) li.inflate(AppResources.layout.ad_inline_banner, mFrameTarget, false);
            ToolsLogUtils.i(TAG, "initInlineBannerView contentView="+mContentView);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mContentView.setLayoutParams(layoutParams);
            // Alpha 192 of 255 gives a black backdrop about 75% opaque behind the banner.
            int colorFilter = Color.argb(192, 0, 0, 0);
            mContentView.setBackgroundColor(colorFilter);
            mFrameTarget.addView(mContentView);

            mLoadAdView.setVisibility(View.VISIBLE);
            FrameLayout adsViewContainer = (FrameLayout) mContentView.findViewById(AppResources.id.banner_view_container);
            adsViewContainer.addView(mLoadAdView);

            mFrameTarget.requestLayout();

            initCountdownUI();
        } catch (Exception e) {
            ToolsLogUtils.e(TAG, "initInlineBannerView layout exception="+e.getMessage());
            e.printStackTrace();
            mIsLoaded = false;
            destroy();
            throw new RuntimeException(e);
        }

    }

    /**
     * Restarts the countdown from mLeftDisplayTime with one-second ticks; it is called on show and
     * again from onResume.
     */
    private void startCountdown() {
        endCountdown();

        mCountdownTimer = new CountDownTimer(mLeftDisplayTime, 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                if (mNativeCountdownText != null) {
                    // Rounds the seconds up for display: 14500 ms left shows "15s", and 999 ms
                    // shows "1s".
                    long t = (millisUntilFinished / 1000) + 1;
                    mNativeCountdownText.setText(t + "s");
                }
                mLeftDisplayTime = millisUntilFinished;
            }

            public void onFinish() {
                if (mNativeCountdownText != null)
                    mNativeCountdownText.setVisibility(View.GONE);

                // Once the countdown ends, the close button is revealed straight away with a zero
                // delay.
                startShowCloseTimer(0);
            }
        }.start();
    }

    /**
     * The java.util.Timer fires on its own background thread, so the view changes are posted back
     * to the UI thread.
     */
    private void startShowCloseTimer(int delay) {
        ToolsLogUtils.i(TAG, "startShowCloseTimer delay=" + delay);

        endShowCloseTimer();

        mShowCloseTimer = new Timer();
        mShowCloseTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Clears the Timer reference before the UI work, so a later call starts a new
                // Timer rather than reusing this one.
                endShowCloseTimer();

                mAppActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ToolsLogUtils.i(TAG, "startShowCloseTimer show close button");
                            View nativeReturnButton = mNativeReturnButton;
                            ImageView nativeReturnButtonBg = mNativeReturnButtonBg;

                            ToolsLogUtils.i(TAG, "startShowCloseTimer show close button nativeReturnButtonBg="+ nativeReturnButtonBg);
                            if (nativeReturnButton != null)
                                nativeReturnButton.setVisibility(View.VISIBLE);
                            if (nativeReturnButtonBg != null)
                                nativeReturnButtonBg.setVisibility(View.VISIBLE);
                            // Enabling the return button is the last step, after the button and
                            // its background are visible.
                            mIsReturnNative = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            String ExTAG = TAG;
                            ExceptionLogUtils.logException(e, new StringBuilder("startShowCloseTimer exec ex="), ExTAG);
                        }
                    }
                });
            }
        }, delay);
    }

    /**
     * Stores the slot's configuration; it must be called before requestAd or doShowAd, which
     * return silently while no activity is set. The concurrency index and round are only stored
     * here for the base class.
     */
    public void initData(final Activity appActivity, final boolean isGuaranteeAd, int index, float priority, final String adUnitID,
                         FrameLayout frameTarget, AdmobWaterfallAdListener listener, final long concurrencyIndex, final int curRound) {
        mAppActivity = appActivity;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = adUnitID;
        mFrameTarget = frameTarget;
        mListener = listener;
        mConcurrencyIndex = concurrencyIndex;
        mCurRound = curRound;

        mAdType = "inlineBannerAd";
        mAdItem = this;
    }

    @Override
    public boolean isAdLoaded() {
        return mIsLoaded;
    }

    /**
     * Entry point used by the waterfall once this item is chosen; the revenue list is kept for
     * later paid-event reports.
     */
    @Override
    public void doShowAd(String revenueValueList) {
        if (mAppActivity == null)
            return;
        ToolsLogUtils.i(TAG, "doShowAd revenueValueList="+ revenueValueList);
        doShowInlineBannerAd(revenueValueList);
    }

    public void doShowInlineBannerAd(String revenueValueList) {
        if (mAppActivity == null) {
            return;
        }

        mRevenueValueList = revenueValueList;
        // The whole show runs on the UI thread, and mHasShowed is set before the view check, so it
        // is true even when the show fails.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHasShowed = true;
                if (mLoadAdView != null) {
                    try {
                        ToolsLogUtils.i(TAG, "doShowInlineBannerAd! hasShowed="+ hasShowed());

                        initInlineBannerView();
                        mListener.onAdShow(mAdItem);
                        // Resets the return gate so a fresh show always waits for its own
                        // countdown before the close button works.
                        mIsReturnNative = false;

                        startCountdown();
                    } catch (Exception e) {
                        ToolsLogUtils.i(TAG, "doShowInlineBannerAd show exception e="+e.getMessage());
                        e.printStackTrace();
                        mAppActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHasShowCompleted = true;
                                mListener.onAdTryShowFail(mAdItem);
                            }
                        });
                    }
                } else {
                    ToolsLogUtils.i(TAG, "doShowInlineBannerAd Fail!");
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHasShowCompleted = true;
                            mListener.onAdTryShowFail(mAdItem);
                        }
                    });
                }
            }
        });
    }

    /**
     * Resumes the countdown from the remaining time saved by the last tick.
     */
    @Override
    public void onResume() {
        startCountdown();
    }

    /**
     * Stops the countdown without resetting mLeftDisplayTime, so onResume can continue it.
     */
    @Override
    public void onPause() {
        endCountdown();
    }

    /**
     * Stops both timers, then detaches the listeners before destroying the AdView so no callbacks
     * reach this item afterwards. It removes the overlay from the target frame and clears the view
     * references, which makes a second call a no-op for the view part.
     */
    @Override public void destroy() {
        endCountdown();
        endShowCloseTimer();
        if (mLoadAdView != null) {
            mLoadAdView.setAdListener(null);
            mLoadAdView.setOnPaidEventListener(null);
            mFrameTarget.removeView(mContentView);
            mLoadAdView.destroy();
            mLoadAdView = null;
            mContentView = null;
        }
    }

    @Override
    public void requestAd() {
        if (mAppActivity == null)
            return;
        ToolsLogUtils.i(TAG, "requestAd");
        impRequestInlineBannerAd();
    }

    public AdView getAdView() {
        return mLoadAdView;
    }

    /**
     * Returns the ad width in dp: pixel width divided by density, so 1080 px at density 2.75 gives
     * 392. On API 30 and above, the pixel width comes from the activity's current window bounds
     * instead of the display metrics.
     */
    public int getAdWidth() {
        DisplayMetrics displayMetrics = mAppActivity.getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;

        int adWidthPixels = displayWidth;
        if (Build.VERSION.SDK_INT >= 30) {
            Rect rect = mAppActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
            adWidthPixels = rect.width();
        }
        float density = displayMetrics.density;
        return (int) (((float) adWidthPixels) / density);
    }

    /**
     * Called from the return button once the close is enabled; it destroys the views first, then
     * marks the show complete and tells the listener the ad was dismissed.
     */
    public void hideView() {
        if (mAppActivity != null) {
            mAppActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ToolsLogUtils.i(TAG, "hide inlineBanner view!");
                    destroy();

                    mHasShowCompleted = true;
                    mListener.onAdDismiss(mAdItem);
                }
            });
        }
    }

}

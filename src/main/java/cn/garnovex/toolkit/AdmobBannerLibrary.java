/*
 * Shows an AdMob adaptive banner inside a FrameLayout and works through a list of ad unit ids in
 * waterfall order. initData stores the activity and container and builds the id list,
 * requestBannerAds schedules a single load for the current id, and impRequestBannerAd builds the
 * AdView on the UI thread. Its listener either records the height and notifies AdmobLibrary, or
 * moves to the next id after enough failures and re-arms the request timer. All state is static,
 * so every caller shares one banner, and initData must run before any request does anything.
 */
package cn.garnovex.toolkit;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.DordaLio.garnovex.AppActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AdmobBannerLibrary {

    private static final String TAG = "BannerAd";
    /**
     * Stays null until initData runs; requestBannerAds, setBannerVisible and setBannerIsTop all
     * check it and do nothing while it is null.
     */
    private static AppActivity mAppActivity;

    private static AdView mBannerAdView;
    private static FrameLayout mFrameTarget;
    private static FrameLayout.LayoutParams mBannerLayoutInfo;

    /**
     * Start point for the elapsed-seconds figure in the load logs; each request and each load
     * result resets it to the current time.
     */
    private static long mLoadAdTime = new Date().getTime();

    /*
    Init for Banner Waterfall
    */

    private static boolean mIsBannerAtTop = false;
    /**
     * Set on the first successful load of a unit and cleared when the waterfall moves on, so the
     * layout and height code in onAdLoaded runs once per unit.
     */
    private static boolean mIsBannerLoaded = false;
    /**
     * Requested visibility, stored even before a banner exists and applied once one loads.
     */
    private static boolean mBannerVisible = false;
    private static int mHorizontalPos = Gravity.CENTER_HORIZONTAL;

    // 记录一下重试次数
    private static int mBannerLoadTimes = 0;
    /**
     * Height in pixels taken from the loaded AdSize; getBannerHeight reports 0 until a request has
     * been started.
     */
    private static float mBannerHeight = 0f;

    // 记录Banner广告列表与加载时间
    private static final int[] MAX_TRY_TIMES_LIST = {0, 5};

    private static List<String> mBannerAdUnitIdList = new ArrayList<>();

    private static int mAdUnitIdIndex = 0;
    private static int mAdUnitIdCount = 0;

    /**
     * True from the moment a request is scheduled for the current unit, which blocks duplicate
     * requests; it goes back to false only when a failing unit is dropped for the next one.
     */
    private static boolean mIsRequestBannerFinish = false;

    /**
     * At most one pending retry timer; startBannerTimer ignores calls while this is non-null.
     */
    private static Timer mBannerAdsTimer = null;

    public static boolean getIsBannerLoaded() {
        return mIsBannerLoaded;
    }

    /**
     * Clears both listeners before removing and destroying the view, so the old view's callbacks
     * no longer reach the shared state here.
     */
    private static void destroyBannerAdView() {
        if (mBannerAdView != null) {
            mBannerAdView.setAdListener(null);
            mBannerAdView.setOnPaidEventListener(null);
            mFrameTarget.removeView(mBannerAdView);
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
    }

    public static float getBannerHeight() {
        if (!mIsRequestBannerFinish) {
            return 0;
        }

        FenvoTorLog.i(TAG, "getBannerHeight mBannerHeight=" + mBannerHeight);
        return mBannerHeight;
    }

    public static boolean getBannerIsTop() {
        if (!mIsRequestBannerFinish) {
            return false;
        }

        return mIsBannerAtTop;
    }

    /**
     * Returns an empty string once every id has been tried (index at or past the count), and
     * requestBannerAds treats that as the end of the waterfall.
     */
    public static String getCurBannerAdUnitId() {
        String curBannerAdUnitId = "";
        if (mAdUnitIdIndex >= mAdUnitIdCount) {
            return curBannerAdUnitId;
        }

        curBannerAdUnitId = mBannerAdUnitIdList.get(mAdUnitIdIndex);
        return curBannerAdUnitId;
    }

    public static void initBannerAdUnitIdList() {
        String rcStr = "YOUR_BANNER_AD_UNIT_ID_1;YOUR_BANNER_AD_UNIT_ID_2;YOUR_BANNER_AD_UNIT_ID_3;";
        FenvoTorLog.i(TAG, "initBannerAdUnitIdList rcStr=" + rcStr);
        mBannerAdUnitIdList.clear();

        // String.split drops trailing empty strings, so the final semicolon adds no entry; the
        // length check below also skips any entry under three characters, such as an empty one
        // between two semicolons.
        String[] idArray = rcStr.split(";");
        for (int i = 0; i < idArray.length; i++) {
            FenvoTorLog.i(TAG, "initBannerAdUnitIdList for i=" + i);

            String strVal = idArray[i];
            if (strVal.length() >= 3) {
                FenvoTorLog.i(TAG, "initBannerAdUnitIdList for strVal=" + strVal);
                mBannerAdUnitIdList.add(strVal);
            }
        }

        // If nothing survives, index and count keep their old values.
        if (mBannerAdUnitIdList.size() > 0) {
            mAdUnitIdIndex = 0;
            mAdUnitIdCount = mBannerAdUnitIdList.size();

            FenvoTorLog.i(TAG, "initWaterfallAdsConfig mAdUnitIdCount=" + mAdUnitIdCount);
        }
    }

    public static void initData(AppActivity context, FrameLayout frameView) {
        // Init Activity
        mAppActivity = context;
        mFrameTarget = frameView;
        // Init Layout
        mBannerLayoutInfo = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Init Ids
        initBannerAdUnitIdList();
    }

    private static void impRequestBannerAd() {
        // Views may only be touched on the UI thread, and the request is started from a Timer
        // thread, so all the work is posted there.
        mAppActivity.runOnUiThread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    // Destroy old banner ad view
                    FenvoTorLog.i(TAG, "impRequestBannerAd!!");
                    destroyBannerAdView();
                    mBannerAdView = new AdView(mAppActivity);
                    // Stops the ad's child views from taking focus inside the container.
                    mBannerAdView.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);

                    // Request banner ads
                    String bannerId = getCurBannerAdUnitId();
                    FenvoTorLog.i(TAG, "index=" + mAdUnitIdIndex + ", bannerId=" + bannerId);
                    mBannerAdView.setAdUnitId(bannerId);
                    mBannerAdView.setAdSize(getAdSize());
                    // Set Layout Params
                    mBannerLayoutInfo.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    mBannerAdView.setLayoutParams(mBannerLayoutInfo);
                    // Add view to target.
                    mFrameTarget.addView(mBannerAdView);
                    // Added hidden; onAdLoaded shows it only if visibility has been requested.
                    mBannerAdView.setVisibility(View.GONE);
                    mBannerAdView.setOnPaidEventListener(value -> {
                        AdmobLibrary.onMyPaidEvent(value, "banner", mBannerAdView.getAdUnitId(), mBannerAdView.getResponseInfo());
                    });
                    mBannerAdView.setAdListener(new AdListener() {

                        /** Called when ad finish loading */
                        @Override
                        public void onAdLoaded() {
                            // A success resets the failure count for this unit.
                            mBannerLoadTimes = 0;
                            FenvoTorLog.i(TAG, "banner onAdLoaded Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000f));
                            mLoadAdTime = new Date().getTime();


                            if (!mIsBannerLoaded) {
                                mIsBannerLoaded = true;

                                // Apply layout and record banner height
                                mAppActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FenvoTorLog.i(TAG, String.format("banner recv for unit id: %s !", mBannerAdView.getAdUnitId()));
                                        if (mBannerLayoutInfo != null) {
                                            // Adds the vertical edge chosen by setBannerIsTop to
                                            // the gravity set when the view was built.
                                            mBannerLayoutInfo.gravity |= (mIsBannerAtTop ? Gravity.TOP : Gravity.BOTTOM);
                                            mBannerAdView.setLayoutParams(mBannerLayoutInfo);
                                            mBannerAdView.setVisibility(mBannerVisible ? View.VISIBLE : View.GONE);
                                        }
                                        AdSize size = mBannerAdView.getAdSize();
                                        Objects.requireNonNull(size);
                                        // Converts the adaptive size's height to pixels for this
                                        // activity's density.
                                        mBannerHeight = size.getHeightInPixels(mAppActivity);
                                        // AdmobLibrary is told of the banner on the activity's GL
                                        // thread, not the UI thread.
                                        mAppActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AdmobLibrary.onBannerShow();
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
                            String reason = "";
                            switch (errorCode.getCode()) {
                                case AdRequest.ERROR_CODE_NO_FILL:
                                    reason = "No fill";
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    reason = "Network Error";
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                    reason = "Invalid request";
                                    break;
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                    reason = "Internal error";
                                    break;
                                default:
                                    reason = "??????";
                                    break;

                            }
                            FenvoTorLog.e(TAG, "banner onAdFailedToLoad->reason:" + reason + " Time = " + (int) ((new Date().getTime() - mLoadAdTime) / 1000f));
                            mLoadAdTime = new Date().getTime();


                            mBannerLoadTimes++;
                            // Picks the failure budget. For example, with three ids: at index 0 or
                            // 1 maxTimes is 0, so the first failure (count 1 > 0) moves on; at
                            // index 2, the last one, maxTimes is 5, so only the sixth counted
                            // failure drops it.
                            int maxTimes = (mAdUnitIdIndex + 1 < mAdUnitIdCount) ? MAX_TRY_TIMES_LIST[0] : MAX_TRY_TIMES_LIST[1];

                            // A failure within the budget changes only the counter; the view is
                            // kept.
                            if (mBannerLoadTimes > maxTimes) {
                                mBannerLoadTimes = 0;
                                destroyBannerAdView();
                                // Move to next unit id request
                                mAdUnitIdIndex++;
                                mIsBannerLoaded = false;
                                // Once the index passes the last id nothing is rescheduled, and
                                // later calls to requestBannerAds find an empty id and stop.
                                if (mAdUnitIdIndex < mAdUnitIdCount) {
                                    // Clearing the flag lets the requestBannerAds call made by the
                                    // timer go ahead for the new id after 15 seconds.
                                    mIsRequestBannerFinish = false;
                                    startBannerTimer(15000);
                                }
                            }
                        }

                        // These three overrides only call the base implementation.
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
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
                    // Request Ad
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mBannerAdView.loadAd(adRequest);

                    mLoadAdTime = new Date().getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    FenvoTorLog.e(TAG, "impRequestBannerAd exception=" + e.getMessage());
                }

            }
        });
    }

    /**
     * Builds an anchored adaptive size from the screen width in dp, for example 1080 px at density
     * 2.75 gives 392.7, truncated to 392.
     */
    protected static AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mAppActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive banner width
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppActivity, adWidth);
    }

    /**
     * Drops the layout params too, so updateLayout returns early after this.
     */
    public static void onDestroy() {
        destroyBannerAdView();
        if (mBannerLayoutInfo != null) {
            mBannerLayoutInfo = null;
        }
    }

    public static void onResume() {
        if (mBannerAdView != null) {
            mBannerAdView.resume();

            // Shows the banner again only if visibility was requested and an ad has loaded, the
            // reverse of the hiding done in onPause.
            if (mBannerVisible && mIsBannerLoaded) {
                mBannerAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void onPause() {
        if (mBannerAdView != null) {
            mBannerAdView.pause();

            // Only a banner flagged visible is hidden, so onResume can restore it.
            if (mBannerVisible) {
                mBannerAdView.setVisibility(View.GONE);
            }
        }
    }

    public static void requestBannerAds() {
        if (mAppActivity == null) return;
        // Prevents a second request for the same unit while one is scheduled or already made.
        if (mIsRequestBannerFinish) {
            return;
        }

        String bannerId = getCurBannerAdUnitId();
        FenvoTorLog.i(TAG, "requestBannerAds index=" + mAdUnitIdIndex + ", adUnitId=" + bannerId);
        if (!bannerId.isEmpty()) {
            mIsRequestBannerFinish = true;

            // One-shot timer: it starts the request after 500 ms and then cancels itself.
            Timer startTimer = new Timer();
            startTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    impRequestBannerAd();
                    startTimer.cancel();
                }
            }, 500);
        }
    }

    public static void setBannerVisible(final boolean visible) {

        FenvoTorLog.i(TAG, "setBannerVisible visible=" + visible);
        // Stored before the guards, so a call made before loading still takes effect in
        // onAdLoaded.
        mBannerVisible = visible;
        if (mAppActivity == null) {
            return;
        }

        if (!mIsRequestBannerFinish) {
            return;
        }

        if (mBannerAdView == null) {
            return;
        }

        // Hiding also pauses the ad view and showing resumes it.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerAdView != null) {
                    if (!mBannerVisible) {
                        mBannerAdView.clearAnimation();
                        mBannerAdView.setVisibility(View.GONE);
                        mBannerAdView.pause();
                    } else {
                        mBannerAdView.setVisibility(View.VISIBLE);
                        mBannerAdView.resume();
                    }
                }
            }
        });
    }

    public static void setBannerIsTop(boolean isTop) {
        // Stored before the guards so onAdLoaded can apply it later.
        mIsBannerAtTop = isTop;
        FenvoTorLog.d(TAG, "setBannerIsTop: " + mIsBannerAtTop);
        if (mAppActivity == null) {
            return;
        }

        if (!mIsRequestBannerFinish) {
            return;
        }

        if (mBannerAdView == null) {
            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole gravity with the stored horizontal alignment plus the chosen
                // edge.
                mBannerLayoutInfo.gravity = mHorizontalPos | (mIsBannerAtTop ? Gravity.TOP : Gravity.BOTTOM);
                updateLayout(mBannerLayoutInfo);
            }
        });
    }

    /**
     * Unlike the other setters, this returns before storing anything when there is no activity or
     * no request has started, so such a call leaves the alignment unchanged.
     */
    public static void setHorizontalAlignment(int align) {
        if (mAppActivity == null) {
            return;
        }

        if (!mIsRequestBannerFinish) {
            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 to 3 map to left, center, right and fill; any other value keeps the previous
                // alignment but still reapplies the gravity below.
                switch (align) {
                    case 0:
                        mHorizontalPos = Gravity.LEFT;
                        updateLayout(mBannerLayoutInfo);
                        break;
                    case 1:
                        mHorizontalPos = Gravity.CENTER;
                        break;
                    case 2:
                        mHorizontalPos = Gravity.RIGHT;
                        break;
                    case 3:
                        mHorizontalPos = Gravity.FILL_HORIZONTAL;
                        break;
                }

                mBannerLayoutInfo.gravity = mHorizontalPos | (mIsBannerAtTop ? Gravity.TOP : Gravity.BOTTOM);
                updateLayout(mBannerLayoutInfo);
            }
        });
    }

    /**
     * The delay is in milliseconds; the task calls requestBannerAds, then cancels and clears the
     * timer so a new one can be started.
     */
    public static void startBannerTimer(int delay) {
        FenvoTorLog.i(TAG, "startBannerTimer delay=" + delay);
        if (mBannerAdsTimer != null) {
            return;
        }

        mBannerAdsTimer = new Timer();
        mBannerAdsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestBannerAds();

                mBannerAdsTimer.cancel();
                mBannerAdsTimer = null;
            }
        }, delay);
    }

    /**
     * Cancels any pending retry, after which startBannerTimer can create a new timer.
     */
    public static void endBannerTimer() {
        if (mBannerAdsTimer != null) {
            mBannerAdsTimer.cancel();
            mBannerAdsTimer = null;
        }
    }

    /**
     * The argument is applied only while the shared layout params still exist (that is, before
     * onDestroy) and a view is present.
     */
    protected static void updateLayout(FrameLayout.LayoutParams layoutParams) {
        if (mAppActivity == null) {
            return;
        }

        if (mBannerLayoutInfo == null) {
            return;
        }

        if (mBannerAdView != null) {
            mBannerAdView.setLayoutParams(layoutParams);
        }
    }
}

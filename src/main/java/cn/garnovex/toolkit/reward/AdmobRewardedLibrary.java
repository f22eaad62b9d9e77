/*
 * Wraps an AdMob RewardedAd behind IRewardedVideo for a Cocos2d-x activity. init must run before
 * requestAds or showReardedAd, since both post work to the stored activity's UI thread. requestAds
 * starts a load, and the load callback sets the loaded flag and tells the listener. showReardedAd
 * then plays the ad with mRewardAdCallback. When the ad closes or fails to show, the listener
 * hears viewed or canceled, the per-view flags reset and DelayRequestHandler queues the next load,
 * so the four boolean flags are the state these paths share.
 */
package cn.garnovex.toolkit.reward;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobRewardedLibrary implements IRewardedVideo
{
    private Cocos2dxActivity mActivity                          = null;
    private String           mAdmobUnitId                       = null;

    /**
     * Receives load, cancel and viewed events; it may be null, and every call site checks it
     * before use.
     */
    private RewardedListener mRewardListener                     = null;

    private RewardedAd       mAdmobVideoAd                      = null;

    public static String Tag0 = "Revive_";
    public static String Tag1 = "Other_";
    public static String Tag2 = "Fill_";

    /**
     * Set when a load starts and cleared by either load callback, so requests made meanwhile are
     * skipped.
     */
    boolean mIsRewardedVideoLoading     = false;
    /**
     * True from onRewardedAdLoaded until the next show starts or a load fails.
     */
    boolean mIsRewardedVideoLoaded      = false;
    /**
     * Set only by onUserEarnedReward; read at close to pick viewed over canceled.
     */
    boolean mIsRewardedVideoWatched     = false;
    /**
     * Set when a show starts and cleared on close, failure to show, or a show attempt on an ad
     * that isn't loaded.
     */
    boolean mIsRewardedVideoWatching    = false;

    boolean mIsSecondAdmob              = false;
    /**
     * Picks the log tag in the callbacks: 0 uses Tag0, 1 uses Tag1, 2 uses Tag2; any other value
     * logs nothing there.
     */
    int  mTypeAdmob                     = 0;

    public void init(Cocos2dxActivity activity, String admobAdsUnitId)
    {
        mActivity = activity;
        mAdmobUnitId = admobAdsUnitId;
    }

    public void setAdmobType(int type)
    {
        mTypeAdmob = type;
    }


    public void setIsSecondAdmob(boolean bIsSec)
    {
        mIsSecondAdmob = bIsSec;
    }

    @Override
    public void setRewardedListener(RewardedListener rewardener)
    {
        mRewardListener = rewardener;
    }

    @Override
    public boolean isRewardedAdLoaded()
    {
        return mIsRewardedVideoLoaded;
    }

    public boolean isRewardedAdLoadeding()
    {
        return (mIsRewardedVideoLoading);
    }

    @Override
    public void showReardedAd()
    {
        // With no ad object yet, nothing happens and the listener is not called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdmobVideoAd != null) {
                    if (mAdmobVideoAd.isLoaded()) {
                        mIsRewardedVideoWatching = true;
                        // Cleared before show so isRewardedAdLoaded and requestAds treat the ad as
                        // used; the reload comes from the close or failure callback.
                        mIsRewardedVideoLoaded = false;
                        try {
                            mAdmobVideoAd.show(mActivity, mRewardAdCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The ad object exists but is not loaded, so a cancel is reported. If a
                        // load is still pending, the delayed reload is skipped by the guard in
                        // loadAdmobRewardedAd.
                        if (mRewardListener != null) {
                            mRewardListener.onAdCanceled();
                        }

                        mIsRewardedVideoWatched = false;
                        mIsRewardedVideoWatching = false;

                        DelayRequestHandler();
                    }
                }
            }
        });
    }

    private RewardedAdCallback mRewardAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onRewardedVideoAdOpened!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onRewardedVideoAdOpened!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onRewardedVideoAdOpened!");
            }
        }

        @Override
        public void onRewardedAdClosed() {
            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onRewardedVideoAdClosed!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onRewardedVideoAdClosed!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onRewardedVideoAdClosed!");
            }

            // Example: reward earned, then closed, gives onAdViewed; closed before
            // onUserEarnedReward gives onAdCanceled.
            if (mIsRewardedVideoWatched) {
                if (mRewardListener != null) {
                    mRewardListener.onAdViewed();
                }
            } else {
                if (mRewardListener != null) {
                    mRewardListener.onAdCanceled();
                }
            }

            mIsRewardedVideoWatched = false;
            mIsRewardedVideoWatching = false;

            // The loaded flag was cleared at show time, so the delayed load passes the guard and a
            // new RewardedAd replaces the one just shown.
            DelayRequestHandler();
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onUserEarnedReward!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onUserEarnedReward!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onUserEarnedReward!");
            }

            // The listener is not told here; it hears onAdViewed once the ad closes.
            mIsRewardedVideoWatched = true;
        }

        // Reports a cancel, resets the per-view flags and schedules a reload.
        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onRewardedAdFailedToShow!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onRewardedAdFailedToShow!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onRewardedAdFailedToShow!");
            }

            if (mRewardListener != null) {
                mRewardListener.onAdCanceled();
            }

            mIsRewardedVideoWatched = false;
            mIsRewardedVideoWatching = false;

            DelayRequestHandler();
        }
    };

    @Override
    public void onActivityResume()
    {

    }

    @Override
    public void onActivityPause()
    {

    }

    @Override
    public void onActivityDestroy()
    {

    }

    private RewardedAdLoadCallback mAdmobListener = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onRewardedVideoAdLoaded!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onRewardedVideoAdLoaded!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onRewardedVideoAdLoaded!");
            }
            // From here showReardedAd can play the ad and requestAds becomes a no-op.
            mIsRewardedVideoLoaded = true;
            mIsRewardedVideoLoading = false;

            if (mRewardListener != null) {
                mRewardListener.onAdLoaded();
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // Both flags drop so a later requestAds can retry; this path schedules no delayed
            // reload.
            mIsRewardedVideoLoaded = false;
            mIsRewardedVideoLoading = false;


            // AdMob load error codes: 0 internal, 1 invalid request, 2 network, 3 no fill
            String message = "Unknown";
            switch (errorCode) {
                case 0:
                    message = "Internal_Error";
                    break;
                case 2:
                    message = "Network_Error";
                    break;
                case 3:
                    message = "No_Fill";
                    break;
                case 1:
                    message = "Invalid_Request";
                    break;
                default:
                    break;
            }

            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] onRewardedVideoAdFailedToLoad, " + "error: " + message);
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] onRewardedVideoAdFailedToLoad, " + "error: " + message);
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] onRewardedVideoAdFailedToLoad, " + "error: " + message);
            }
        }
    };

    @Override
    public void requestAds()
    {
        // Flags are checked on the caller's thread before posting, so two quick calls can both
        // post; loadAdmobRewardedAd checks again on the UI thread.
        if (!mIsRewardedVideoLoaded && !mIsRewardedVideoLoading) {
            mActivity.runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    loadAdmobRewardedAd();
                }
            });
        }

    }

    /**
     * Does nothing while a loaded ad is held or a load is pending. Otherwise it builds a fresh RewardedAd and replaces
     * the previous one.
     */
    public void loadAdmobRewardedAd() {
        // Example: after a show, loaded and loading are both false, so a new load starts even
        // though mAdmobVideoAd is not null.
        if (mAdmobVideoAd != null && (mIsRewardedVideoLoaded || mIsRewardedVideoLoading)) {
        } else {
            // Set before loadAd so calls made before the load callback see the pending load.
            mIsRewardedVideoLoading = true;
            mAdmobVideoAd = new RewardedAd(mActivity, mAdmobUnitId);

            mAdmobVideoAd.loadAd(new AdRequest.Builder().build(), mAdmobListener);

            if (mTypeAdmob == 0) {
                Log.i(Tag0, "Rewarded Ads[Admob] loadAdmobRewardedAd!");
            } else if (mTypeAdmob == 1) {
                Log.i(Tag1, "Rewarded Ads[Admob] loadAdmobRewardedAd!");
            } else if (mTypeAdmob == 2) {
                Log.i(Tag2, "Rewarded Ads[Admob] loadAdmobRewardedAd!");
            }

        }
    }


    /**
     * Reloads after 1500 ms. The Timer fires on its own thread, so the load is posted back to the
     * UI thread. This path calls loadAdmobRewardedAd directly, which skips only when an ad is
     * already loaded or still loading.
     */
    private void DelayRequestHandler()
    {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the Timer's thread after this single run.
                timer.cancel();
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadAdmobRewardedAd();
                    }
                });
            }
        }, 1500);
    }

}

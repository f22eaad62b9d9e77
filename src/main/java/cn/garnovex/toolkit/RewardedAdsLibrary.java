/*
 * Static bridge between cocos2d-x native code and up to three rewarded ad units: a primary (type
 * 0), a second (type 1) and a fill unit (type 2). Each unit is an AdmobRewardedLibrary, created
 * only when its method is called. initRewardedAds must run first, because it stores the activity
 * that the later units are built with. Showing, load checks, loads and lifecycle calls do nothing
 * until setIsAdmobRewardedAdsInitComplete(true). Units are picked by showtype, with the fill unit
 * as the middle fallback, and loads are staggered one second apart by timers.
 */
package cn.garnovex.toolkit;

import android.util.Log;

import cn.garnovex.toolkit.reward.AdmobRewardedLibrary;
import cn.garnovex.toolkit.reward.IRewardedVideo;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RewardedAdsLibrary {
    /**
     * Stored by initRewardedAds even when the primary id is empty; the second and fill units are
     * built with it, and the listener posts its callbacks through it.
     */
    private static Cocos2dxActivity mActivity;
    private static AdmobRewardedLibrary mAdmobRewardLibrary;
    private static AdmobRewardedLibrary mSecondAdmobLibrary;
    private static AdmobRewardedLibrary mFillAdmobLibrary;
    private static boolean mIsAdmobInitialized = false;
    private static boolean mIsVungleInitialized = false;
    private static boolean mIsSecondAdmobInitialized = false;
    private static boolean mIsFillAdmobInitialized = false;
    private static boolean mIsUnityAdsInitialized = false;
    /**
     * Gate checked first by the show, load-check, load and lifecycle methods; while it is false
     * they return at once, and isRewardedAdLoaded returns false. Only
     * setIsAdmobRewardedAdsInitComplete changes it.
     */
    private static boolean mIsAdmobRewardedAdsInitComplete = false;

    /**
     * One listener is shared by all three units, so native code cannot tell which unit raised a
     * callback; each callback is reposted with runOnGLThread so the native method runs on the
     * cocos2d-x GL thread.
     */
    private static IRewardedVideo.RewardedListener myListener = new IRewardedVideo.RewardedListener() {

        public void onAdLoaded()
        {
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onNativeRewardedAdLoaded();
                }});
        }

        public void onAdViewed()
        {
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onRewardedAdViewed();
                }});
        }

        public void onAdCanceled()
        {
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onRewardedAdCanceled();
                }});
        }

        public void onAdClicked()
        {
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    onRewardedAdClicked();
                }});
        }
    };

    /**
     * An empty id skips the primary unit and leaves its flag false, so every later branch that
     * needs the primary falls through to the other units.
     */
    public static void initRewardedAds(Cocos2dxActivity activity, String admobRewardedId) {
        mActivity = activity;
        if (!"".equals(admobRewardedId)) {
            mIsAdmobInitialized = true;
            mAdmobRewardLibrary = new AdmobRewardedLibrary();
            mAdmobRewardLibrary.init(activity, admobRewardedId);
            mAdmobRewardLibrary.setAdmobType(0);
            mAdmobRewardLibrary.setRewardedListener(myListener);
        } else
            Log.d("isExcludedDevice", "admobRewardedId = ''");
    }

    public static void setIsAdmobRewardedAdsInitComplete(boolean isAdmobRewardedAdsInitComplete) {
        mIsAdmobRewardedAdsInitComplete = isAdmobRewardedAdsInitComplete;
    }

    /**
     * Must follow initRewardedAds, since the unit is built with the stored activity; no empty-id
     * check is made here, and a second call replaces the earlier unit.
     */
    public static void addSecondAdmobAds(String admobID2) {
        mIsSecondAdmobInitialized = true;
        mSecondAdmobLibrary = new AdmobRewardedLibrary();
        mSecondAdmobLibrary.init(mActivity, admobID2);
        mSecondAdmobLibrary.setAdmobType(1);
        mSecondAdmobLibrary.setRewardedListener(myListener);
    }

    public static void addFillAdmobAds(String fillAdmobId) {
        mIsFillAdmobInitialized = true;
        mFillAdmobLibrary = new AdmobRewardedLibrary();
        mFillAdmobLibrary.init(mActivity, fillAdmobId);
        mFillAdmobLibrary.setAdmobType(2);
        mFillAdmobLibrary.setRewardedListener(myListener);
    }

    /**
     * Shows the first already-loaded unit in a fixed order and requests nothing if none is loaded.
     * For showtype 0 the order is primary, fill, second; for any other value it is second, fill,
     * primary. Example: showtype 1, with the second unit still loading and the fill unit loaded,
     * shows the fill ad.
     */
    public static void showReardedAd(int showtype) {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;

        boolean isRequestSucessed = false;

        if (showtype == 0) {
            if (mIsAdmobInitialized) {
                if (mAdmobRewardLibrary.isRewardedAdLoaded()) {
                    Log.i("Rewarded Show", "Revive");
                    mAdmobRewardLibrary.showReardedAd();
                    isRequestSucessed = true;
                }
            }

        } else {
            if (mIsSecondAdmobInitialized) {
                if (mSecondAdmobLibrary.isRewardedAdLoaded()) {
                    Log.i("Rewarded Show","Other");
                    mSecondAdmobLibrary.showReardedAd();
                    isRequestSucessed = true;

                }
            }
        }

        // Fill is consulted only when the preferred unit was absent or not loaded.
        if (!isRequestSucessed && mIsFillAdmobInitialized) {
            if (mFillAdmobLibrary.isRewardedAdLoaded()) {
                Log.i("Rewarded Show","Fill");
                mFillAdmobLibrary.showReardedAd();
                isRequestSucessed = true;
            }
        }


        // Last resort is the unit that the other showtype would prefer.
        if (!isRequestSucessed) {
            if (showtype == 0) {
                if (mIsSecondAdmobInitialized) {
                    if (mSecondAdmobLibrary.isRewardedAdLoaded()) {
                        Log.i("Rewarded Show","Other");
                        mSecondAdmobLibrary.showReardedAd();
                        isRequestSucessed = true;
                    }
                }
            } else {
                if (mIsAdmobInitialized) {
                    if (mAdmobRewardLibrary.isRewardedAdLoaded()) {
                        Log.i("Rewarded Show", "Revive");
                        mAdmobRewardLibrary.showReardedAd();
                        isRequestSucessed = true;
                    }
                }
            }
        }
    }


    /**
     * Walks the same order as showReardedAd, so a true result means showReardedAd with the same
     * showtype finds a loaded unit, provided no unit state changes in between.
     */
    public static boolean isRewardedAdLoaded(int showtype) {
        if (!mIsAdmobRewardedAdsInitComplete)
            return false;
        boolean isAdLoaded = false;

        if (showtype == 0) {
            if (mIsAdmobInitialized) {
                if (mAdmobRewardLibrary.isRewardedAdLoaded()) {
                    isAdLoaded = true;
                }
            }
        } else {
            if (mIsSecondAdmobInitialized) {
                if (mSecondAdmobLibrary.isRewardedAdLoaded()) {
                    isAdLoaded = true;
                }
            }
        }

        if (!isAdLoaded) {
            if (mIsFillAdmobInitialized) {
                if (mFillAdmobLibrary.isRewardedAdLoaded()) {
                    isAdLoaded = true;
                }
            }
        }


        if (!isAdLoaded) {
            if (showtype == 0) {
                if (mIsSecondAdmobInitialized) {
                    if (mSecondAdmobLibrary.isRewardedAdLoaded()) {
                        isAdLoaded = true;
                    }
                }
            } else {
                if (mIsAdmobInitialized) {
                    if (mAdmobRewardLibrary.isRewardedAdLoaded()) {
                        isAdLoaded = true;
                    }
                }
            }
        }

        return isAdLoaded;
    }


    /**
     * Schedules one load per created unit, each on its own Timer and one second apart, so the
     * requests do not start together. With all three units the loads fire at 1000, 2000 and 3000
     * ms; without the primary, the second and fill units fire at 1000 and 2000 ms. Each unit's
     * requestAds is therefore called on a Timer background thread.
     */
    public static void startLoadAds() {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;
        long startTime = 0;
        if (mIsAdmobInitialized) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // Cancelling from inside the task makes this the Timer's last task, so its
                    // thread ends once the request returns.
                    timer.cancel();
                    mAdmobRewardLibrary.requestAds();
                }
            }, 1000);
            startTime += 1000;
        }

        if (mIsSecondAdmobInitialized) {
            startTime += 1000;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    mSecondAdmobLibrary.requestAds();
                }
            }, startTime);
        }

        if (mIsFillAdmobInitialized) {
            startTime += 1000;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    mFillAdmobLibrary.requestAds();
                }
            }, startTime);
        }
    }

    /**
     * Like startLoadAds, but skips any unit that is already loaded or still loading, and the delay
     * grows only for units actually scheduled. Example: with the primary loaded and the second and
     * fill units idle, the second loads at 1000 ms and the fill at 2000 ms.
     */
    public static void requestAds() {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;
        long startTime = 0;
        if (mIsAdmobInitialized) {
            if (!mAdmobRewardLibrary.isRewardedAdLoaded() && !mAdmobRewardLibrary.isRewardedAdLoadeding()) {
               final Timer timer = new Timer();
               timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        mAdmobRewardLibrary.requestAds();
                    }
                }, 1000);
                startTime += 1000;
            }
        }

        if (mIsSecondAdmobInitialized) {
            if (!mSecondAdmobLibrary.isRewardedAdLoaded() && !mSecondAdmobLibrary.isRewardedAdLoadeding()) {
                startTime += 1000;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        mSecondAdmobLibrary.requestAds();
                    }
                }, startTime);
            }
        }

        //fill广告加载在1000ms以后
        if (mIsFillAdmobInitialized) {
            if (!mFillAdmobLibrary.isRewardedAdLoaded() && !mFillAdmobLibrary.isRewardedAdLoadeding()) {
                startTime += 1000;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        mFillAdmobLibrary.requestAds();
                    }
                }, startTime);
            }
        }
    }

    /**
     * Forwards the activity lifecycle to each created unit; calls made before the init-complete
     * flag is set are dropped, not queued.
     */
    public static void onActivityResume() {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;
        if(mIsAdmobInitialized) {
            mAdmobRewardLibrary.onActivityResume();
        }
        if (mIsSecondAdmobInitialized) {
            mSecondAdmobLibrary.onActivityResume();
        }

        if (mIsFillAdmobInitialized) {
            mFillAdmobLibrary.onActivityResume();
        }
    }

    /**
     * Same guard and unit order as onActivityResume.
     */
    public static void onActivityPause() {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;
        if(mIsAdmobInitialized) {
            mAdmobRewardLibrary.onActivityPause();
        }
        if (mIsSecondAdmobInitialized) {
            mSecondAdmobLibrary.onActivityPause();
        }
        if (mIsFillAdmobInitialized) {
            mFillAdmobLibrary.onActivityPause();
        }
    }

    /**
     * Also dropped before init completes, so units created earlier are not told of the destroy.
     */
    public static void onActivityDestroy() {
        if (!mIsAdmobRewardedAdsInitComplete)
            return;
        if(mIsAdmobInitialized) {
            mAdmobRewardLibrary.onActivityDestroy();
        }
        if (mIsSecondAdmobInitialized) {
            mSecondAdmobLibrary.onActivityDestroy();
        }
        if (mIsFillAdmobInitialized) {
            mFillAdmobLibrary.onActivityDestroy();
        }
    }

    public static void addUnityAds(String gameId, String zoneID) {
    }

    public static void addVungleAds(String appID, String rewardedID) {
    }

    // Notify native code
    public native static void onRewardedAdViewed();
    public native static void onRewardedAdCanceled();
    public native static void onRewardedAdClicked();
    public native static void onNativeRewardedAdLoaded();
}

/*
 * Contract for a rewarded video provider, its activity lifecycle hooks, and the listener it
 * reports load, cancel, click and view events to.
 */
package cn.garnovex.toolkit.reward;

public interface IRewardedVideo
{

    void setRewardedListener(RewardedListener rewardener);

    boolean isRewardedAdLoaded();

    void showReardedAd();

    void requestAds();

    void onActivityResume();
    void onActivityPause();
    void onActivityDestroy();

    public static interface RewardedListener
    {

        void onAdLoaded();
        void onAdCanceled();
        void onAdClicked();
        void onAdViewed  ();
    }
}

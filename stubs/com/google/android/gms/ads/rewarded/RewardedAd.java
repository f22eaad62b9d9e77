/* Stand-in for Google Mobile Ads: a rewarded ad; showing it to the end earns one reward. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

public final class RewardedAd extends StandInFullScreenAd {
    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        StandInAds.load(adUnitId, new StandInAds.LoadResult() {
            @Override
            public void onLoaded(ResponseInfo responseInfo) {
                callback.onAdLoaded(new RewardedAd(adUnitId, responseInfo));
            }

            @Override
            public void onFailed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        showAd(activity, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The reward is always type "Reward", amount 1; the real ad reports the reward
                    // set for the ad unit.
                    listener.onUserEarnedReward(new RewardItem("Reward", 1));
                }
            }
        });
    }
}

package com.fenvotor.game.sdklibrary.tools.ad.tracklistener;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Host tracking hook for rewarded video; eventName is the scene passed to showRewardedAd.
 */
public interface AdmobVideoAdTrackListener {
    void onAdRequest();

    void onAdLoaded();

    void onAdFailedToLoad(LoadAdError error);

    void onAdShow(String eventName);

    void onUserEarnedReward(RewardItem rewardItem, String eventName);
}

/* Stand-in for the LormeTix SDK: rewarded ad events. */
package com.lormetix.adn.ads.rewarded;

import com.lormetix.adn.ads.FullScreenAd;
import com.lormetix.adn.ads.LormeTixAd;

public interface RewardedAdListener extends FullScreenAd.Listener {
    void onUserEarnedReward(LormeTixAd ad, RewardItem rewardItem);
}

/* Stand-in for the LormeTix SDK: a rewarded ad (see FullScreenAd); the reward follows the impression. */
package com.lormetix.adn.ads.rewarded;

import android.content.Context;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.FullScreenAd;

public class RewardedAd extends FullScreenAd {
    public RewardedAd(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public void loadAd(AdConfig config, RewardedAdListener listener) {
        load(config, listener);
    }

    @Override
    protected void onShown() {
        ((RewardedAdListener) listener).onUserEarnedReward(this, new RewardItem());
    }
}

/*
 * Stand-in for Pangle's interstitial interaction callback (an adapter overrides what it needs).
 */
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGInterstitialAdInteractionCallback implements PAGInterstitialAdInteractionListener {
    @Override
    public void onAdShowed() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdDismissed() {
    }

    @Override
    public void onAdShowFailed(PAGErrorModel error) {
    }
}

/*
 * Stand-in for Pangle's banner interaction callback (an adapter overrides what it needs).
 */
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGBannerAdInteractionCallback implements PAGBannerAdInteractionListener {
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

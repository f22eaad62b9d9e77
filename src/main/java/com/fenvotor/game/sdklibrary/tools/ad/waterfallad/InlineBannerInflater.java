/*
 * Inflates the ad_inline_banner layout off the UI thread and stores it as the owner's content
 * view. It then posts MaskLayerSetup to the UI thread to build the overlay and run the show step.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public class InlineBannerInflater implements Runnable{
    final InlineBannerAd owner;
    final Runnable runnable;

    public InlineBannerInflater(InlineBannerAd ad, Runnable runnable){
        this.owner = ad;
        this.runnable = runnable;
    }

    @Override
    public void run() {

        ToolsLogUtils.i(InlineBannerAd.getTag(owner), "initInlineBannerView!");

        // Passing the target frame with attachToRoot false only gives the root its layout params;
        // MaskLayerSetup attaches the view itself, under the mask layer.
        InlineBannerAd.setContentView(owner, (FrameLayout) InlineBannerAd.getAppActivity(owner).getLayoutInflater().inflate(ResourceIds.layout.ad_inline_banner, InlineBannerAd.getFrameTarget(owner), false));

        ToolsLogUtils.i(InlineBannerAd.getTag(owner), "initInlineBannerView contentView=" + InlineBannerAd.getContentView(owner));

        Activity appActivity = InlineBannerAd.getAppActivity(owner);

        if (appActivity == null)
        {
            return;
        }

        appActivity.runOnUiThread(new MaskLayerSetup(this));

    }
}

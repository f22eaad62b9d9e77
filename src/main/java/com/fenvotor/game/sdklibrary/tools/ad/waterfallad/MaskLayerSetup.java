/*
 * Builds the inline banner overlay on the UI thread: a full-size dimmed mask added to the target
 * frame, the inflated content view centred inside it, and the loaded ad view placed in the
 * content's banner container. It then sets up the countdown and return button and runs the owner's
 * show runnable. Any exception marks the owner as not loaded and destroys it, but the runnable
 * still runs so the show step can report the failure.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public class MaskLayerSetup implements Runnable{
    final InlineBannerInflater inflater;

    public MaskLayerSetup(InlineBannerInflater inflater){
        this.inflater = inflater;
    }

    @Override
    public void run() {
        try {
            //用透明画布填充父布局
            ViewGroup.LayoutParams baseParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            //填充透明画布
            InlineBannerAd.setBaseMaskLayout(inflater.owner, new FrameLayout(InlineBannerAd.getAppActivity(inflater.owner)));
            // The mask consumes every touch, so nothing under the overlay can be tapped while the
            // banner is shown.
            InlineBannerAd.getBaseMaskLayout(inflater.owner).setOnTouchListener(new MaskTouchBlocker(this));
            // Alpha 128 of 255 dims the screen by about half. The content view below uses 192,
            // about three quarters, so the banner panel is darker than the surrounding mask.
            int maskInlineBannerColor = Color.argb(128, 0x00, 0x00, 0x00);
            InlineBannerAd.getBaseMaskLayout(inflater.owner).setBackgroundColor(maskInlineBannerColor);
            InlineBannerAd.getBaseMaskLayout(inflater.owner).setLayoutParams(baseParams);

            // The mask goes into the target first and the content view into the mask, so removing
            // the mask in destroy removes the whole overlay.
            InlineBannerAd.getFrameTarget(inflater.owner).addView(InlineBannerAd.getBaseMaskLayout(inflater.owner));

            //在透明画布上填充内容布局
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.gravity = Gravity.CENTER;
            InlineBannerAd.getContentView(inflater.owner).setLayoutParams(contentParams);
            int maskInlineBanner2Color = Color.argb(192, 0x00, 0x00, 0x00);
            InlineBannerAd.getContentView(inflater.owner).setBackgroundColor(maskInlineBanner2Color);
            InlineBannerAd.getBaseMaskLayout(inflater.owner).addView(InlineBannerAd.getContentView(inflater.owner));

            //内容布局中的banner容器填充加载成功的广告view
            InlineBannerAd.getLoadAdView(inflater.owner).setVisibility(View.VISIBLE);

            FrameLayout bannerViewLayout = (InlineBannerAd.getContentView(inflater.owner)).findViewById(ResourceIds.id.banner_view_container);
            bannerViewLayout.addView(InlineBannerAd.getLoadAdView(inflater.owner));

            //为避免wrap_content未更新layout，重新requestLayout
            InlineBannerAd.getFrameTarget(inflater.owner).requestLayout();

            // Runs after the views are assembled; it hides and sizes the return button before the
            // show runnable starts the countdown.
            InlineBannerAd.setupCountdownUI(inflater.owner);

            if (inflater.runnable != null)
            {
                InlineBannerAd.getAppActivity(inflater.owner).runOnUiThread(inflater.runnable);
            }

        }
        catch (Exception e)
        {
            ToolsLogUtils.e(InlineBannerAd.getTag(inflater.owner), "initInlineBannerView layout exception=" + e.getMessage());
            e.printStackTrace();
            InlineBannerAd.setIsLoaded(inflater.owner, false);
            inflater.owner.destroy();
            // The show step then finds no ad view and reports the show failure.
            if (inflater.runnable != null)
            {
                InlineBannerAd.getAppActivity(inflater.owner).runOnUiThread(inflater.runnable);
            }
        }
    }
}

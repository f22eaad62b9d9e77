package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.ErrorLogger;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Runs on a background thread and inflates the item's style layout (a double item takes its slot
 * in the shared parent view instead). On the UI thread it then fills the view, puts it under the
 * mask, sets up the countdown, close and mask buttons and the paid listener, and runs the show
 * step. A view that could not be built is left null, so the show step reports the failure.
 */
public final class NativeAdViewInitTask implements Runnable {
    public final NativeWaterfallAdItem owner;
    public final NativeAd nativeAd;
    public final Runnable callback;

    public NativeAdViewInitTask(NativeWaterfallAdItem owner, NativeAd nativeAd, Runnable callback) {
        this.owner = owner;
        this.nativeAd = nativeAd;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String tag = NativeWaterfallAdItem.getLogTag(owner);
        Activity activity = NativeWaterfallAdItem.getAppActivity(owner);
        NativeAdView adView = null;
        try {
            if (NativeWaterfallAdItem.readIsDouble(owner)) {
                int slotId = NativeWaterfallAdItem.getDoubleIndex(owner) == 1
                        ? ResourceIds.id.ad_view_1 : ResourceIds.id.ad_view_2;
                adView = NativeWaterfallAdItem.getParentAdView(owner).findViewById(slotId);
            }
            else {
                // Inflated with the frame target only for its layout params; addBannerView attaches it.
                adView = (NativeAdView) activity.getLayoutInflater().inflate(
                        NativeWaterfallAdItem.getStyleId(owner), NativeWaterfallAdItem.getFrameTarget(owner), false);
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("initNativeAdView inflate ex="), tag);
        }

        final NativeAdView nativeAdView = adView;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (nativeAdView != null) {
                    bindNativeAdView(nativeAdView);
                }
                callback.run();
            }
        });
    }

    private void bindNativeAdView(NativeAdView adView) {
        String tag = NativeWaterfallAdItem.getLogTag(owner);
        try {
            NativeWaterfallAdItem.setNativeAdView(owner, adView);
            NativeWaterfallAdItem.callPopulateNativeAdView(owner, nativeAd, adView);
            NativeWaterfallAdItem.callAddBannerView(owner, adView);
            initCloseViews(adView);

            final String adUnitId = owner.getAdUnitId();
            nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "native onPaidEvent");
                    String isRewardOrNot = owner.IsShowAsRewardAd() ? "reward" : "";
                    AdmobAdMgr.onMyPaidEvent(adValue, "native", isRewardOrNot, adUnitId,
                            nativeAd.getResponseInfo(), owner.mRevenueValueList, false);
                }
            });

            // Taps on the ad are held back by the mask button until the mask time is over.
            NativeWaterfallAdItem.callStartMaskTimer(owner, AdmobWaterfallContainer.getNativeAdMaskShowTime());
        }
        catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("initNativeAdView layout ex="), tag);
            // Removes what was already attached; the view is then null and the show fails.
            owner.destroy();
            NativeWaterfallAdItem.setNativeAdView(owner, null);
        }
    }

    /**
     * The return button and its background stay hidden until the countdown ends, and a click only
     * closes the ad from then on. Their size follows the native close size (32 keeps the layout's).
     */
    private void initCloseViews(NativeAdView adView) {
        NativeWaterfallAdItem.setNativeCountdownText(owner, (TextView) adView.findViewById(ResourceIds.id.ad_countdown));

        FrameLayout returnParent = adView.findViewById(ResourceIds.id.return_button_parent);
        NativeWaterfallAdItem.setNativeReturnParent(owner, returnParent);

        ImageView returnButtonBg = adView.findViewById(ResourceIds.id.return_button_bg);
        if (returnButtonBg != null) {
            returnButtonBg.setVisibility(View.GONE);
        }
        NativeWaterfallAdItem.setNativeReturnButtonBg(owner, returnButtonBg);

        Button returnButton = adView.findViewById(ResourceIds.id.returnButton);
        if (returnButton != null) {
            returnButton.setVisibility(View.GONE);
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NativeWaterfallAdItem.isReturnNative(owner)) {
                        return;
                    }
                    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "return button onClick");
                    owner.hideNative();
                }
            });

            if (returnParent != null && returnButtonBg != null) {
                ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) returnButton.getLayoutParams();
                int size = (int) (AdmobWaterfallContainer.getNativeAdCloseSize() / 32.0f * buttonParams.width);
                for (View view : new View[] { returnParent, returnButton, returnButtonBg }) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = size;
                    params.height = size;
                    view.setLayoutParams(params);
                }
            }
        }
        NativeWaterfallAdItem.setNativeReturnButton(owner, returnButton);

        int maskId = ResourceIds.id.btn_mask;
        if (NativeWaterfallAdItem.readIsDouble(owner)) {
            maskId = NativeWaterfallAdItem.getDoubleIndex(owner) == 1 ? ResourceIds.id.btn_mask_1 : ResourceIds.id.btn_mask_2;
        }
        NativeWaterfallAdItem.setMaskButton(owner, (Button) adView.findViewById(maskId));
    }
}

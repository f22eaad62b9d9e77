/*
 * Finishes a native banner on the UI thread. It fills the inflated NativeAdView with the
 * NativeAd's assets, applies layout and attaches the view. It then marks the item hidden and
 * pending display so findNearestLoadedItem can pick it, and calls refreshBanner. If any step
 * throws, the item is marked not loaded and destroyed.
 */
package app.banner;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class NativeViewInitRunnable implements Runnable {
    public final NativeAdInflateRunnable owner;
    public final NativeAdView adView;

    public NativeViewInitRunnable(NativeAdInflateRunnable owner, NativeAdView adView) {
        this.owner = owner;
        this.adView = adView;
    }

    @Override
    public final void run() {
        try {
            NativeBannerAd manager = owner.manager;
            NativeBannerAd.populateNativeAd(manager, owner.nativeAd, adView);
            NativeBannerAd.applyAdViewLayout(manager, adView);
            NativeBannerAd.attachAdView(manager, adView);
            // These flags are set before refreshBanner is called, so the refresh it posts sees the
            // item as ready to show.
            manager.pendingDisplay = true;
            manager.hidden = true;
            AdItem item = NativeBannerAd.getCurrentAd(manager);
            ToolsLogUtils.i("BannerAd", "onBannerAdViewInitCompleted adItem=" + item);
            BannerAdManager.refreshBanner();
        } catch (Exception e) {
            ToolsLogUtils.e("BannerAdNative",
                    "onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();
            NativeBannerAd manager = owner.manager;
            manager.loaded = false;
            manager.destroy();
        }
    }
}

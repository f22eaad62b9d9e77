/*
 * Posted to the UI thread once a native banner loads. It queues the listener's onAdLoaded on the
 * GL thread and calls the ad manager's loaded callback. It then tells BannerAdManager, which
 * resets the backoff and the waterfall index and refreshes.
 */
package app.banner;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;

public final class BannerLoadedRunnable implements Runnable {
    public final NativeAdLoaderListener listener;

    public BannerLoadedRunnable(NativeAdLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        FunctionMgr.runOnGLThread(new AdLoadedCallbackRunnable());
        AdmobAdMgr.onBannerLoadedCallback();

        NativeBannerAd ad = (NativeBannerAd) this.listener.loader.banner;
        AdItem currentAd = NativeBannerAd.getCurrentAd(ad);
        BannerAdManager.onBannerItemLoaded(currentAd);
    }
}

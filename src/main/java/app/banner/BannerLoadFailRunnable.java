/*
 * Runs on the UI thread after a native banner request fails. It queues the listener notification
 * on the GL thread, then hands the failed item to BannerAdManager, which removes it and schedules
 * the next request with any backoff.
 */
package app.banner;

import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.google.android.gms.ads.LoadAdError;

public final class BannerLoadFailRunnable implements Runnable {
    public final NativeAdLoaderListener listener;
    public final LoadAdError error;

    public BannerLoadFailRunnable(NativeAdLoaderListener listener, LoadAdError error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        FunctionMgr.runOnGLThread(new AdLoadFailCallbackRunnable(this));

        NativeBannerAd ad = (NativeBannerAd) this.listener.loader.banner;
        AdItem currentAd = NativeBannerAd.getCurrentAd(ad);
        BannerAdManager.onBannerItemLoadFail(currentAd);
    }
}

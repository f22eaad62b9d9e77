/*
 * Forwards a native banner load failure to the shared track listener, passing the error held by
 * the BannerLoadFailRunnable along with true. Nothing happens when no listener is registered.
 */
package app.banner;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdLoadFailCallbackRunnable implements Runnable {
    public final BannerLoadFailRunnable task;

    public AdLoadFailCallbackRunnable(BannerLoadFailRunnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        AdmobBannerAdTrackListener trackListener = NativeBannerAd.getTrackListener();
        if (trackListener != null) {
            LoadAdError error = task.error;
            trackListener.onAdFailedToLoad(error, true);
        }
    }
}

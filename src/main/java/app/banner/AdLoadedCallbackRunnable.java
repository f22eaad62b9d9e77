/*
 * Tells the shared track listener that a native banner loaded, passing true. It is skipped when no
 * listener is registered.
 */
package app.banner;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;

public final class AdLoadedCallbackRunnable implements Runnable {
    @Override
    public final void run() {
        AdmobBannerAdTrackListener trackListener = NativeBannerAd.getTrackListener();
        if (trackListener != null) {
            trackListener.onAdLoaded(true);
        }
    }
}

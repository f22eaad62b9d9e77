package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;

/**
 * Runs on the GL thread and tells the host track listener, if one is set, that the item loaded.
 */
public final class AdLoadedRunnable implements Runnable {
    public final AdmobWaterfallAdBaseItem item;

    public AdLoadedRunnable(AdmobWaterfallAdBaseItem item) {
        this.item = item;
    }

    @Override
    public final void run() {
        AdmobFullAdTrackListener listener = WaterfallAdManager.getFullAdTrackListener();
        if (listener != null) {
            listener.onAdLoaded(item);
        }
    }
}

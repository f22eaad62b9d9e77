package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Runs on the GL thread and tells the host track listener, if one is set, that the item failed to
 * load.
 */
public final class AdLoadErrorRunnable implements Runnable {
    public final AdmobWaterfallAdBaseItem item;
    public final LoadAdError error;

    public AdLoadErrorRunnable(AdmobWaterfallAdBaseItem item, LoadAdError error) {
        this.item = item;
        this.error = error;
    }

    @Override
    public final void run() {
        AdmobFullAdTrackListener listener = WaterfallAdManager.getFullAdTrackListener();
        if (listener != null) {
            listener.onAdFailedToLoad(item, error);
        }
    }
}

package com.fenvotor.game.sdklibrary.tools.ad.tracklistener;

/**
 * Host tracking hook for the hot-start app-open ad; called on the GL thread.
 */
public interface AdmobAppOpenAdTrackListener {
    void onAdShow();
}

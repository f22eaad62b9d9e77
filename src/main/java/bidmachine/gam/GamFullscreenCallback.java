/*
 * Translates Google Ad Manager full-screen callbacks into the network's present listener. Clicks
 * and impressions pass straight through, show errors become SHOW_FAILED AdapterErrors, and a
 * dismissal is reported as completion followed by close.
 */
package bidmachine.gam;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import io.bidmachine.ads.networks.gam.InternalGAMFullscreenAdPresentListener;

import adserror.AdapterError;

class GamFullscreenCallback extends FullScreenContentCallback {
    private final InternalGAMFullscreenAdPresentListener listener;

    GamFullscreenCallback(InternalGAMFullscreenAdPresentListener internalGAMFullscreenAdPresentListener) {
        this.listener = internalGAMFullscreenAdPresentListener;
    }

    @Override
    public void onAdClicked() {
        this.listener.onAdClicked();
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Completion is always reported before close, so every dismissal counts as a completed
        // view.
        this.listener.onAdComplete();
        this.listener.onAdClosed();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        this.listener.onAdShowFailed(new AdapterError(AdapterError.SHOW_FAILED, adError.getCode(), adError.getMessage()));
    }

    @Override
    public void onAdImpression() {
        this.listener.onAdShown();
    }
}

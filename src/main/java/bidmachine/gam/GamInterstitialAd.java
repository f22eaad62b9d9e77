/*
 * Loads a Google Ad Manager interstitial and shows it later. u starts an asynchronous load, and on
 * success InterstitialLoadCallback stores the loaded ad on its owner and notifies the load
 * listener. C attaches a GamFullscreenCallback and shows the stored ad, or reports a show failure
 * if none is stored. j detaches the callback and drops the ad.
 */
package bidmachine.gam;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam.I_2;
import io.bidmachine.ads.networks.gam.InternalGAMFullscreenAdPresentListener;
import io.bidmachine.ads.networks.gam.InternalLoadListener;
import io.bidmachine.ads.networks.gam.j_2;
import io.bidmachine.ads.networks.gam.t_2;

import adserror.AdapterError;

class GamInterstitialAd extends I_2 {
    private AdManagerInterstitialAd interstitialAd;

    /**
     * Holds the owning ad so the loaded GAM object can be written into its private field.
     */
    private static final class InterstitialLoadCallback extends AdManagerInterstitialAdLoadCallback {
        private final GamInterstitialAd owner;
        private final InternalLoadListener loadListener;

        public InterstitialLoadCallback(GamInterstitialAd owner, InternalLoadListener loadListener) {
            this.owner = owner;
            this.loadListener = loadListener;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            this.loadListener.onAdLoadFailed(this.owner, new AdapterError(AdapterError.LOAD_FAILED, loadAdError.getCode(), loadAdError.getMessage()));
        }

        @Override
        public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
            // The ad is stored before the listener is notified, so a show requested from inside
            // onAdLoaded finds it.
            this.owner.interstitialAd = adManagerInterstitialAd;
            this.owner.v();
            this.loadListener.onAdLoaded(this.owner);
        }
    }

    GamInterstitialAd(j_2 networkParams, AdsFormat adsFormat, t_2 requestParams) {
        super(networkParams, adsFormat, requestParams);
    }

    @Override
    protected void C(Activity activity, InternalGAMFullscreenAdPresentListener internalGAMFullscreenAdPresentListener) {
        AdManagerInterstitialAd adManagerInterstitialAd = this.interstitialAd;
        // The field is null before a load succeeds and after j has run.
        if (adManagerInterstitialAd != null) {
            // The callback must be set before show so that impression and dismissal events reach
            // the listener.
            adManagerInterstitialAd.setFullScreenContentCallback(new GamFullscreenCallback(internalGAMFullscreenAdPresentListener));
            this.interstitialAd.show(activity);
            return;
        }
        // A show without a loaded ad fails through the listener instead of throwing.
        internalGAMFullscreenAdPresentListener.onAdShowFailed(AdapterError.fromMessage("InternalGAM interstitial object is null or not loaded"));
    }

    @Override
    protected void j() {
        AdManagerInterstitialAd adManagerInterstitialAd = this.interstitialAd;
        if (adManagerInterstitialAd != null) {
            // Removing the callback stops a released ad from sending further events to the old
            // listener.
            adManagerInterstitialAd.setFullScreenContentCallback(null);
            this.interstitialAd = null;
        }
    }

    @Override
    protected void u(Context context, InternalLoadListener internalLoadListener) {
        // The result arrives later through InterstitialLoadCallback; this method only starts the
        // load.
        AdManagerInterstitialAd.load(context, l(), GamRequestBuilder.build(n(), o()), new InterstitialLoadCallback(this, internalLoadListener));
    }
}

/*
 * Loads a Google Ad Manager banner view of a fixed size and relays its events. u builds and
 * configures an AdManagerAdView and starts the load. BannerAdListener sends load success or
 * failure to the load listener, and sends clicks and impressions to the present listener returned
 * by k(). A hands the view to the caller, and j destroys it.
 */
package bidmachine.gam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam.C_2;
import io.bidmachine.ads.networks.gam.E_2;
import io.bidmachine.ads.networks.gam.InternalGAMAdPresentListener;
import io.bidmachine.ads.networks.gam.InternalLoadListener;
import io.bidmachine.ads.networks.gam.j_2;
import io.bidmachine.ads.networks.gam.t_2;

import adserror.AdapterError;

class GamBannerAd extends E_2 {
    private AdManagerAdView adView;
    private final AdSize adSize;

    /**
     * The listener is bound to one ad and one load listener; open and close events are ignored.
     */
    private static final class BannerAdListener extends AdListener {
        private final C_2 ad;
        private final InternalLoadListener loadListener;

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdOpened() {
        }

        private BannerAdListener(C_2 ad, InternalLoadListener internalLoadListener) {
            this.ad = ad;
            this.loadListener = internalLoadListener;
        }

        @Override
        public void onAdClicked() {
            // Clicks are dropped when k() returns null, so an event arriving before a present
            // listener is attached is lost.
            InternalGAMAdPresentListener presentListener = this.ad.k();
            if (presentListener != null) {
                presentListener.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Wraps the GAM error code and message into a LOAD_FAILED AdapterError.
            this.loadListener.onAdLoadFailed(this.ad, new AdapterError(AdapterError.LOAD_FAILED, loadAdError.getCode(), loadAdError.getMessage()));
        }

        @Override
        public void onAdImpression() {
            InternalGAMAdPresentListener presentListener = this.ad.k();
            if (presentListener != null) {
                presentListener.onAdShown();
            }
        }

        @Override
        public void onAdLoaded() {
            // v() runs on the ad before the load listener is told the load succeeded.
            this.ad.v();
            this.loadListener.onAdLoaded(this.ad);
        }
    }

    GamBannerAd(j_2 networkParams, AdsFormat adsFormat, t_2 requestParams, AdSize adSize2) {
        super(networkParams, adsFormat, requestParams);
        this.adSize = adSize2;
    }

    @Override
    protected View A() {
        // Returns null before u has run or after j has run.
        return this.adView;
    }

    @Override
    protected void j() {
        AdManagerAdView adManagerAdView = this.adView;
        if (adManagerAdView != null) {
            adManagerAdView.destroy();
            // Clearing the field makes a second j call do nothing instead of destroying the view
            // again.
            this.adView = null;
        }
    }

    @Override
    public void u(Context context, InternalLoadListener internalLoadListener) {
        this.adView = new AdManagerAdView(context);
        // -1 is MATCH_PARENT, so the banner fills whatever container it is placed in.
        this.adView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        this.adView.setAdUnitId(l());
        // The listener is attached before loadAd so that no load callback is missed.
        this.adView.setAdListener(new BannerAdListener(this, internalLoadListener));
        this.adView.setAdSize(this.adSize);
        // The request is built from n() and o() through GamRequestBuilder, the same way the
        // interstitial builds its request.
        this.adView.loadAd(GamRequestBuilder.build(n(), o()));
    }
}

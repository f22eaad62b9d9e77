/*
 * Bridges a banner view's events into the mediation callbacks of Google Mobile Ads. The first
 * banner received becomes the load result, and the callback that onSuccess returns is kept in
 * adCallback. From then on, each further banner received counts as an impression and each click is
 * reported. A failure reaches the load callback only before that first success. getView hands the
 * mediation layer whatever adView holds.
 */
package banner;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import jp.co.privonia.gnadsdk.banner.GNAdEventListener;
import jp.co.privonia.gnadsdk.banner.GNAdView;

/**
 * GN banner for Google Mobile Ads: reports the GN banner view's first load (or failure) to the
 * load callback and its clicks to the banner callback.
 */
public class BannerAdLoader implements MediationBannerAd, GNAdEventListener {
    private final String logTag = "GN#: BannerAdLoader";

    public GNAdView adView;

    private final MediationBannerAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback;
    /**
     * Stays null until the first banner arrives; all three listener methods use whether it is null
     * to tell the first load from later ones.
     */
    private MediationBannerAdCallback adCallback;

    public BannerAdLoader(MediationBannerAdConfiguration adConfiguration,
                          MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = callback;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void onReceiveAd(GNAdView view) {
        Log.i(logTag, "onReceiveAd");
        if (adCallback == null) {
            adCallback = loadCallback.onSuccess(this);
        } else {
            // A later banner in the same view is reported as an impression rather than as a new
            // load, so the load callback is answered once.
            adCallback.reportAdImpression();
        }
    }

    @Override
    public void onFailedToReceiveAd(GNAdView view) {
        Log.i(logTag, "onFailedToReceiveAd");
        // after the first banner, a failed rotation keeps the shown banner
        if (adCallback == null) {
            loadCallback.onFailure(new AdError(3, "No GN banner received", "jp.co.privonia.gnadsdk"));
        }
    }

    @Override
    public void onClickAd(GNAdView view) {
        Log.i(logTag, "onClickAd");
        // A click is reported as clicked, opened and left-application, in that order; a click
        // before the first load is dropped.
        if (adCallback != null) {
            adCallback.reportAdClicked();
            adCallback.onAdOpened();
            adCallback.onAdLeftApplication();
        }
    }
}

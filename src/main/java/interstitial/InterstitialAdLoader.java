/*
 * Connects a GN fullscreen interstitial to GMA mediation. The callback returned by onSuccess also
 * serves as the "loaded" marker: a GN error before it exists is a load failure, and after it a
 * show failure. Presenting the ad reports opened and an impression, and closing it reports closed.
 * showAd uses the interstitialAd field, which must be set before it is called.
 */
package interstitial;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.fullscreeninterstitial.GNSFullscreenInterstitialAd;
import jp.co.privonia.gnadsdk.fullscreeninterstitial.GNSFullscreenInterstitialAdListener;

/**
 * GN full-screen interstitial for Google Mobile Ads: relays the GN ad's events to the load and
 * interstitial callbacks; showAd shows the GN ad.
 */
public class InterstitialAdLoader implements MediationInterstitialAd, GNSFullscreenInterstitialAdListener {
    private final String logTag = "GN#: InterstitialAdLoader";

    public final MediationInterstitialAdConfiguration adConfiguration;
    public final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback;
    public GNSFullscreenInterstitialAd interstitialAd;
    /**
     * Null until the first received ad; events that depend on it are ignored until then.
     */
    private MediationInterstitialAdCallback adCallback;

    public InterstitialAdLoader(MediationInterstitialAdConfiguration adConfiguration,
                                MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = callback;
    }

    @Override
    public void showAd(Context context) {
        Log.i(logTag, "showAd");
        // Needs interstitialAd to be set; the GN ad then drives the present and close callbacks
        // below.
        interstitialAd.show();
    }

    @Override
    public void fullscreenInterstitialAdDidReceiveAd(String adnetworkName) {
        Log.i(logTag, "received from " + adnetworkName);
        // A repeated receive does not call onSuccess a second time.
        if (adCallback == null) {
            adCallback = loadCallback.onSuccess(this);
        }
    }

    @Override
    public void didFailToLoadWithError(GNSException e) {
        Log.i(logTag, "failed " + e.getCode() + " " + e.getMessage());
        // Copies the GN code and message and uses the GN SDK's package name as the error domain.
        AdError error = new AdError(e.getCode(), e.getMessage(), "jp.co.privonia.gnadsdk");
        // before a load succeeded it is a load failure, after it a show failure
        if (adCallback == null) {
            loadCallback.onFailure(error);
        } else {
            adCallback.onAdFailedToShow(error);
        }
    }

    @Override
    public void fullscreenInterstitialAdWillPresentScreen(String adnetworkName) {
        Log.i(logTag, "present " + adnetworkName);
        // Opened and impression are both reported when the screen is presented.
        if (adCallback != null) {
            adCallback.onAdOpened();
            adCallback.reportAdImpression();
        }
    }

    @Override
    public void fullscreenInterstitialAdDidClose(String adnetworkName) {
        Log.i(logTag, "close " + adnetworkName);
        if (adCallback != null) {
            // Closing is forwarded only when the load succeeded first.
            adCallback.onAdClosed();
        }
    }
}

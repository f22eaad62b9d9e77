/*
 * Loads a Google Ad Manager banner for a mediation request and passes its lifecycle events back to
 * the mediation SDK. loadAd reads the ad unit id from the server parameters and builds an
 * AdManagerAdView sized from the requested ad size. It registers this object as the view's
 * listener and then starts the load. On success, onAdLoaded hands this object to the load callback
 * and keeps the returned banner callback, which later receives click, impression, open and close
 * events. On failure the error goes to the load callback and the view is dropped, so getView
 * returns null before loadAd and after a failed load.
 */
package app.ads.admanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class AdManagerBannerLoader extends AdListener implements MediationBannerAd {
    private final String logTag = "GN#: BannerAdLoader";

    private AdManagerAdView adView;

    private MediationBannerAdConfiguration adConfiguration;
    private MediationAdLoadCallback loadCallback;
    private MediationBannerAdCallback adCallback;

    public AdManagerBannerLoader(MediationBannerAdConfiguration adConfiguration, MediationAdLoadCallback callback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = callback;
    }

    /**
     * Turns the requested size into pixels with the given context, then divides by the system
     * display density and rounds to whole dp. For example, 320x50 dp at density 2.0 gives 640x100
     * px, which converts back to 320x50.
     */
    private AdSize createAdSize(Context context) {
        AdSize requestedAdSize = adConfiguration.getAdSize();
        int widthPixels = requestedAdSize.getWidthInPixels(context);
        int heightPixels = requestedAdSize.getHeightInPixels(context);

        // convert the requested pixel size back to dp
        Resources systemResources = Resources.getSystem();
        DisplayMetrics metrics = systemResources.getDisplayMetrics();
        int width = Math.round(widthPixels / metrics.density);
        int height = Math.round(heightPixels / metrics.density);

        return new AdSize(width, height);
    }

    /**
     * Reads the ad unit id stored under the "parameter" key of the server parameters; if the key
     * is absent the result is null, which loadAd treats the same as an empty id.
     */
    private String getAdUnitId() {
        Bundle serverParameter = adConfiguration.getServerParameters();
        return serverParameter.getString("parameter");
    }

    public void loadAd() {
        Log.i(logTag, "load banner admanager view");

        // Returns without reporting anything, because the callback that would receive a failure
        // may itself be null.
        if (adConfiguration == null || loadCallback == null) {
            Log.e(logTag, "Mediation configuration or mediation callback must not be null");
            return;
        }

        String adUnitId = getAdUnitId();
        // A null or empty id fails at once with code 100, before any view is created.
        if (TextUtils.isEmpty(adUnitId)) {
            AdError error = new AdError(100, "Ad unit id is empty",
                    "jp.co.privonia.gnadmobadmanageradapter.GNAdModAdManagerAdapter");
            loadCallback.onFailure(error);
            return;
        }

        Context context = adConfiguration.getContext();

        AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();

        // Each call creates a new view and replaces any earlier one held by this loader.
        adView = new AdManagerAdView(context);
        adView.setAdSize(createAdSize(context));
        adView.setAdUnitId(adUnitId);
        // Registering this object is what routes the SDK's load and interaction events into the
        // overrides below.
        adView.setAdListener(this);
        adView.loadAd(request);
    }

    @Override
    public View getView() {
        Log.i(logTag, "getView");
        return adView;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        Log.i(logTag, "onAdClicked");
        // adCallback is set only in onAdLoaded, so an event that arrives before a successful load
        // is logged but not forwarded.
        if (adCallback != null) {
            adCallback.reportAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Log.i(logTag, "onAdClosed");
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        super.onAdFailedToLoad(error);
        Log.i(logTag, "onAdFailedToLoad");
        // a load that fails before any response, e.g. offline, carries no response info
        Log.d(logTag, error.getMessage() + "\n" + (error.getResponseInfo() == null ? null : error.getResponseInfo().getAdapterResponses()));
        loadCallback.onFailure(error);
        // Dropping the view after reporting the failure makes getView return null for a failed
        // load.
        adView = null;
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Log.i(logTag, "onAdImpression");
        if (adCallback != null) {
            adCallback.reportAdImpression();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Log.i(logTag, "onAdLoaded");
        // onSuccess returns the callback for the loaded ad; it is stored so the later event
        // handlers can forward to it.
        adCallback = (MediationBannerAdCallback) loadCallback.onSuccess(this);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Log.i(logTag, "onAdOpened");
        if (adCallback != null) {
            adCallback.onAdOpened();
        }
    }
}

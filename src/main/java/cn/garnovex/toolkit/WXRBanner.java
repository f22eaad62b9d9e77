/*
 * Bridges a mediation banner request to a banner view. requestBannerAd builds a view for the ad
 * unit passed as the server parameter, starts a load, and attaches a listener that forwards load
 * and interaction events to the mediation listener. Once the ad has loaded, it hands the view
 * itself to that listener. The view is kept in a field so onDestroy can release it; onDestroy
 * before any request does nothing because the field is still null.
 */
package cn.garnovex.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class WXRBanner implements CustomEventBanner {

    /** The banner ad. */
    private AdView bannerView;

    /** Destroy the banner ad. */
    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(
            Context context,
            final CustomEventBannerListener customEventBannerListener,
            final String serverParam,
            AdSize adSize,
            MediationAdRequest mediationAdRequest,
            Bundle customEventExtras) {

        bannerView = new AdView(context);
        bannerView.setAdUnitId(serverParam);

        // Copies the requested width and height into a new size object instead of passing the
        // given size through.
        bannerView.setAdSize(new AdSize(adSize.getWidth(), adSize.getHeight()));
        AdRequest adRequest =
                new AdRequest.Builder().build();

        // A default request is sent; nothing from mediationAdRequest or customEventExtras is added
        // to it.
        bannerView.loadAd(adRequest);

        Log.e("Hello CustomBanner", "requestBannerAd: " + serverParam);

        // Only close, load failure, leaving the app, load and open are overridden, so these are
        // the only events relayed to the mediation listener.
        AdListener adListener =
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        customEventBannerListener.onAdClosed();
                        Log.i("Hello CustomBanner", "banner onAdClosed ");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        customEventBannerListener.onAdFailedToLoad(error);
                        Log.i(
                                "Hello CustomBanner", "banner onAdFailedToLoad : " + error
                        );
                    }

                    @Override
                    public void onAdLeftApplication() {
                        customEventBannerListener.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        // Passes the loaded view on so the mediation layer can place it on screen;
                        // this is why the view is kept in a field rather than a local.
                        customEventBannerListener.onAdLoaded(bannerView);
                        Log.i("Hello CustomBanner", "banner onAdLoaded ");
                    }

                    @Override
                    public void onAdOpened() {
                        customEventBannerListener.onAdOpened();
                        Log.i("Hello CustomBanner", "banner onAdOpened ");
                    }
                };
        bannerView.setAdListener(adListener);
    }
}

/*
 * Bridges a mediation interstitial request to an interstitial ad. requestInterstitialAd creates
 * the ad for the ad unit in the server parameter, stores the mediation listener, attaches a relay
 * listener and starts a load. showInterstitial later displays the ad only if loading has finished.
 * Every ad event is logged and then passed to the stored listener. onDestroy only drops the
 * reference to the ad, and pause and resume do nothing.
 */
package cn.garnovex.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class WXRFull implements CustomEventInterstitial {

    // The mediated interstitial ad.
    private InterstitialAd interstitialAd;
    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Kept in a field so the anonymous listener's callbacks reach the listener of the most recent
     * request.
     */
    private CustomEventInterstitialListener mEventInterstitialListener ;
    @Override
    public void requestInterstitialAd(
            Context context,
            final CustomEventInterstitialListener customEventInterstitialListener,
            String serverParameter,
            MediationAdRequest mediationAdRequest,
            Bundle customEventExtras) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(serverParameter);
        Log.i("Hello CustomFull", "unit: " + serverParameter);
        // Assigned before the load starts so that load callbacks relay to this request's listener.
        mEventInterstitialListener = customEventInterstitialListener;

        // Each callback logs first and then forwards the same event; the load error object is
        // passed through unchanged.
        interstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClicked() {
                        Log.i("Hello CustomFull", "interstitialAd clicked ");
                        mEventInterstitialListener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        Log.i("Hello CustomFull", "interstitialAd closed ");
                        mEventInterstitialListener.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i(
                                "Hello CustomFull", "interstitialAd failed code: " + adError);
                        mEventInterstitialListener.onAdFailedToLoad(adError);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.i(
                                "Hello CustomFull", "interstitialAd leftApplication ");
                        mEventInterstitialListener.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i("Hello CustomFull", "interstitialAd loaded ");
                        mEventInterstitialListener.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        Log.i("Hello CustomFull", "interstitialAd opened ");
                        mEventInterstitialListener.onAdOpened();
                    }
                });
        // Uses a default request, ignoring mediationAdRequest and customEventExtras. Loading is
        // asynchronous and ends in onAdLoaded or onAdFailedToLoad.
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    // 展示插屏模板
    @Override
    public void showInterstitial() {
        // 判断广告是否已加载
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            Log.i("Hello CustomFull", "interstitialAd show");
        } else {
            // If the ad is missing or still loading, only a log line results and the mediation
            // listener receives no callback.
            Log.i("Hello CustomFull", "Ad did not load");
        }
    }
}

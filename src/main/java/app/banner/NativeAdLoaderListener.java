/*
 * Receives the Google Mobile Ads load callbacks for the NativeBannerAd held by its loader. Each
 * outcome logs the time elapsed since the item's request, records an analytics event and sets the
 * item's flags. It then posts a runnable to the UI thread, BannerLoadFailRunnable on failure or
 * BannerLoadedRunnable on success, which carries the result on to BannerAdManager. Clicks only log
 * and record an event.
 */
package app.banner;

import android.app.Activity;
import android.os.Bundle;

import util.Clock;

import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.Date;

public final class NativeAdLoaderListener extends AdListener {
    public final NativeBannerLoader loader;

    public NativeAdLoaderListener(NativeBannerLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onAdClicked() {
        super.onAdClicked();
        ToolsLogUtils.i("BannerAdNative", "Native onAdClicked!!");
        FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Click");
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        String str = "";
        // Codes other than these four keep the initial reason string.
        switch (loadAdError.getCode()) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: //0
                str = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST: //1
                str = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR: //2
                str = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL: //3
                str = "No fill";
                break;
        }
        long now = Clock.now();
        long start = NativeBannerAd.getRequestTime(loader.banner);
        // Elapsed request time in ms, logged in seconds: 2500 ms prints 2.5.
        long elapsed = now - start;
        ToolsLogUtils.e("BannerAdNative",
                "Native Ads Faild->reason:" + str + " index=" + loader.banner.index + " Time=" + ((float) elapsed / 1000.0f));
        AdItem item = loader.banner;
        // Once failed is set, hasUnreadyItem no longer counts this item as pending.
        item.failed = true;
        Bundle bundle = new Bundle();
        bundle.putString("error_code", str);
        bundle.putString("error_message", loadAdError.getMessage());
        FirebaseAnalyticsMgr.trackBundleEvent("Ad_Banner_Request_Fail", bundle);

        Activity activity = NativeBannerAd.getActivity(loader.banner);
        // This runnable handles removing the item and scheduling the next request on the UI
        // thread.
        activity.runOnUiThread(new BannerLoadFailRunnable(this, loadAdError));
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        ToolsLogUtils.i("BannerAdNative", "Native Ads onAdLoaded!");
        long now = new Date().getTime();
        long start = NativeBannerAd.getRequestTime(loader.banner);
        long elapsed = now - start;
        ToolsLogUtils.i("BannerAdNative",
                "Native onAdLoaded !! index=" + loader.banner.index + " Time=" + ((float) elapsed / 1000f));
        AdItem item = loader.banner;
        // Setting loaded makes isAnyItemLoaded return true; setting failed also stops
        // hasUnreadyItem from counting this item.
        item.loaded = true;
        item.failed = true;
        NativeBannerAd ad = (NativeBannerAd) loader.banner;
        new Date().getTime();
        FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request_Success");
        Activity activity = NativeBannerAd.getActivity(ad);
        // On the UI thread the manager then resets the backoff and the waterfall index.
        activity.runOnUiThread(new BannerLoadedRunnable(this));
    }
}

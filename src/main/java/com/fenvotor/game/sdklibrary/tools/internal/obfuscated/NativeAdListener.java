/*
 * Receives load results and clicks for the request of one AdRequestTask. Each load callback first
 * asks BannerAdMgr whether the banner is still current, and destroys the banner if it is not.
 * Otherwise it logs how long the request took, sets the banner's result flags and sends a Firebase
 * event. It then posts OnAdLoadedRunnable or OnAdFailedRunnable to the UI thread for the manager
 * update. Clicks are only logged and tracked.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.os.Bundle;

import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.Date;

public class NativeAdListener extends AdListener {
    public final AdRequestTask adRequestTask;

    public NativeAdListener(final AdRequestTask adRequestTask) {
        this.adRequestTask = adRequestTask;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();

        ToolsLogUtils.i("BannerAdNative","Native onAdClicked!!");

        // Firebase: Banner广告点击
        FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Click", true);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // A banner that was destroyed or replaced is torn down instead of reporting the failure.
        if (!BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(adRequestTask.bannerAd))) {
            adRequestTask.bannerAd.destroy();
            return;
        } else {
            String error;
            // Four known codes map to text used in the log and in the error_code event parameter.
            // Any other code gives an empty string, while the SDK's message still goes into
            // error_message.
            switch (adError.getCode()) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    error = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    error = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    error = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    error = "No fill";
                    break;
                default:
                    error = "";
                    break;
            }
            long curTime = new Date().getTime();
            // Milliseconds since the stamp set in AdRequestTask, logged in seconds: 2500 ms shows
            // as Time=2.5.
            long tmpDis = curTime - BannerAdNative.getLastLoadNativeAdTime(adRequestTask.bannerAd);
            ToolsLogUtils.e("BannerAdNative","Native Ads Faild->reason:" + error + " index=" + adRequestTask.bannerAd.index + " Time=" + (tmpDis / 1000.0f) + ", requestSource=" + (BannerAdNative.isUseAdManagerRequest(adRequestTask.bannerAd) ? "GAM" : "AdMob"));
            // finished is set, but loaded is left unchanged.
            adRequestTask.bannerAd.finished = true;

            // Firebase: Banner广告请求失败
            Bundle bl = new Bundle();
            bl.putString("error_code", error);
            bl.putString("error_message", adError.getMessage());
            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Banner_Request_Fail", bl, true);

            BannerAdNative.getAppActivity(adRequestTask.bannerAd).runOnUiThread(new OnAdFailedRunnable(this, adError));
        }
    }

    @Override
    public void onAdLoaded() {
        // The same current-item check as on failure: a stale banner is destroyed instead of being
        // marked loaded.
        if (!BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(adRequestTask.bannerAd))) {
            adRequestTask.bannerAd.destroy();
            return;
        } else {
            super.onAdLoaded();

            ToolsLogUtils.i("BannerAdNative","Native Ads onAdLoaded!");

            long curTime = new Date().getTime();
            long tmpDis = curTime - BannerAdNative.getLastLoadNativeAdTime(adRequestTask.bannerAd);
            ToolsLogUtils.i("BannerAdNative","Native onAdLoaded !! index=" + adRequestTask.bannerAd.index + " Time=" + (tmpDis / 1000.0f));

            adRequestTask.bannerAd.loaded = true;
            adRequestTask.bannerAd.finished = true;
            // elapsed holds the moment of loading as a timestamp, not a duration.
            adRequestTask.bannerAd.elapsed = new Date().getTime();

            // Firebase: Banner广告请求成功
            FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request_Success", true);

            BannerAdNative.getAppActivity(adRequestTask.bannerAd).runOnUiThread(new OnAdLoadedRunnable(this));
        }
    }

}

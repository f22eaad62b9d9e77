/*
 * Runs on the worker thread that BannerAdNative.impRequestNativeAds starts, and sends one native
 * ad request for that banner. It builds native options with muted video and stamps the request
 * time. It attaches a NativeAdLoadedListener for the ad object and a NativeAdListener for load
 * success, failure and clicks, and both hold this task so they can reach the banner. The banner's
 * setup flag picks an Ad Manager or an AdMob request, and the request notice then reaches the UI
 * thread through NotifyRequestRunnable.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Date;

public class AdRequestTask implements Runnable {
    public final BannerAdNative bannerAd;

    public AdRequestTask(final BannerAdNative nativeAd) {
        this.bannerAd = nativeAd;
    }

    @Override
    public void run() {
        ToolsLogUtils.i("BannerAdNative","impRequestNativeAds index=" + bannerAd.index + ", requestSource=" + (BannerAdNative.isUseAdManagerRequest(bannerAd) ? "GAM" : "AdMob") + ", gmaSdkVersion=" + AdmobAdMgr.getAdmobVersion());

        VideoOptions in_videoOption = new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(false)
                .setVideoOptions(in_videoOption)
                .setMediaAspectRatio(2)
                .build();

        String adUnitId = bannerAd.adUnitId;
        // The visible flag only changes the log line, which gets an extra marker; the unit id and
        // the request are the same in both branches.
        if (bannerAd.visible) {
            ToolsLogUtils.i("BannerAdNative","index=" + bannerAd.index + ", curAdsUnitID=" + adUnitId + ", 兜底");
        } else {
            ToolsLogUtils.i("BannerAdNative","index=" + bannerAd.index + ", curAdsUnitID=" + adUnitId);
        }

        // The load time is stamped before the loader is built, so the listener callbacks can
        // subtract it to log how long the request took.
        BannerAdNative.setLastLoadNativeAdTime(bannerAd, new Date().getTime());
        // expiry gets the same wall-clock value as the load time, read back through the accessor.
        bannerAd.expiry = BannerAdNative.getLastLoadNativeAdTime(bannerAd);
        AdLoader adLoader = new AdLoader.Builder(BannerAdNative.getAppActivity(bannerAd), adUnitId)
                .withNativeAdOptions(adOptions)
                .forNativeAd(new NativeAdLoadedListener(this, adUnitId))
                .withAdListener(new NativeAdListener(this))
                .build();

        // Both builders set a 30000 ms (30 s) HTTP timeout. Only the request class differs, and it
        // is chosen by the same flag the first log line reports.
        adLoader.loadAd(BannerAdNative.isUseAdManagerRequest(bannerAd) ? new AdManagerAdRequest.Builder().setHttpTimeoutMillis(30000).build() : new AdRequest.Builder().setHttpTimeoutMillis(30000).build());

        // Firebase: Banner广告请求
        FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request", true);

        // The banner manager is told about the request on the UI thread, not on this worker
        // thread.
        BannerAdNative.getAppActivity(bannerAd).runOnUiThread(new NotifyRequestRunnable(this));
        ToolsLogUtils.i("BannerAdNative","requestNativeAds!");
    }
}

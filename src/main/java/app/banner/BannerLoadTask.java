/*
 * Builds and loads one banner view for a NormalBannerAd, which posts this task to its activity's
 * UI thread. The task creates a fresh AdView, adds it hidden to the ad's container with size-based
 * layout, and attaches paid-event and ad listeners that receive this task. It then starts the
 * load, records the request time and hands off to a display task. Any exception instead marks the
 * ad failed, sends a failure analytics event and hands off to a load-fail task.
 */
package app.banner;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import util.ErrorLogger;
import util.ExceptionFormatter;

import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;

/**
 * UI 스레드에서 수행될 광고 로드 Task
 */
public final class BannerLoadTask implements Runnable {

    public BannerLoadTask(final NormalBannerAd _ad) {
        banner = _ad;
    }

    @Override
    public final void run() {
        try {
            ToolsLogUtils.i("BannerAdNormal", "impRequestBannerAd!!");
            // Each run creates a new AdView, and every later step reaches it through getAdView, so
            // all of them act on this new view.
            banner.setAdView(new AdView(banner.getActivity()));
            // Blocks focus for the ad's child views so they cannot take input focus.
            banner.getAdView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            final String id = banner.adUnitId;
            banner.getAdView().setAdUnitId(id);
            AdSize adSize = BannerAdManager.getSize();
            ToolsLogUtils.i("BannerAdNormal", "impRequestBannerAd adSize=" + adSize);
            banner.getAdView().setAdSize(adSize);
            banner.getAdView().setLayoutParams(banner.layoutParamsFor(adSize));
            banner.getContainer().addView(banner.getAdView());
            // The view is attached but GONE, so it stays hidden until the item's setVisibility
            // changes it.
            banner.getAdView().setVisibility(View.GONE);
            // Both listeners receive this task and reach the ad through its public banner field.
            banner.getAdView().setOnPaidEventListener(new BannerPaidListener(this));
            banner.getAdView().setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            banner.getAdView().loadAd(adRequest);
            // The request time is wall-clock milliseconds from Date, not Clock.now.
            banner.setRequestTime(new Date().getTime());
            FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request");

            // This task already runs on the UI thread, so runOnUiThread runs the display task at
            // once, before the load result arrives.
            banner.getActivity().runOnUiThread(new BannerDisplayTask(this));
        } catch (final Exception e) {
            ErrorLogger.log(e, ExceptionFormatter.format(e, "impRequestBannerAd exception="), "BannerAdNormal");
            // The failed flag is set before the failure is reported.
            banner.failed = true;

            Bundle bundle = new Bundle();
            String msg = e.getMessage();
            bundle.putString("error_code", "try load fail banner");
            bundle.putString("error_message", msg);
            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Banner_Request_Fail", bundle);

            banner.getActivity().runOnUiThread(new BannerLoadFailTask(this));
        }
    }

    /**
     * Public so the listeners and follow-up tasks handed this task can reach the ad.
     */
    public final NormalBannerAd banner;
}

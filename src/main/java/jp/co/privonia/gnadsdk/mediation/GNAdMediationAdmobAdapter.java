/*
 * Adapts a Mobile Ads AdView banner to the GNAdCustomEventBanner mediation interface.
 * requestBannerAd validates the network parameter and the size, builds an AdView and starts
 * loading it, with this object registered as its AdListener. The library's callbacks are then
 * forwarded one-for-one to the GNAdCustomEventBannerListener stored at request time. onPause,
 * onResume and onDestroy pass lifecycle events on to the AdView, and onDestroy releases both the
 * view and the listener.
 */
package jp.co.privonia.gnadsdk.mediation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;

import jp.co.privonia.gnadsdk.banner.GNAdSize;

public class GNAdMediationAdmobAdapter extends AdListener implements GNAdCustomEventBanner {

    private boolean debugMode;
    private String testDevice;

    private AdView adView;
    private GNAdCustomEventBannerListener listener;

    public GNAdMediationAdmobAdapter() {
        debugMode = false;
        testDevice = null;

        adView = null;
        listener = null;
    }

    /**
     * リクエスト開始
     * 広告 フェッチ結果は、GNAdCustomEventBannerListener で結果を受け取る
     *
     * @param context    コンテキスト
     * @param listener   Listener
     * @param spaceid    スペースID
     * @param parameter  ネットワーク別パラメタ文字列
     * @param gnadSize   GNAdSize
     * @param parameters ネットワーク別パラメタ
     */
    @Override
    public void requestBannerAd(Context context, final GNAdCustomEventBannerListener listener, String spaceid, String parameter, GNAdSize gnadSize, Bundle parameters) {

        // デバッグモードの取得
        if (parameters != null) {
            // When parameters is null, debugMode and testDevice keep their previous values, which
            // on a fresh adapter are false and null.
            debugMode = parameters.getBoolean("DebugMode");
        }

        // テストデバイス文字列の取得
        if (parameters != null)
            testDevice = parameters.getString("AdmobTestDevice");

        // Stored before validation so the AdListener callbacks below can reach it; the early
        // failure paths call the parameter directly.
        this.listener = listener;

        // パラメータ文字列の検証
        if (parameter == null || parameter.length() == 0) {
            Log.e("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + spaceid + " Mediation Parameter AppId is empty.");
            listener.onAdFailedToLoad(1);
            return;
        }

        // リクエストするIDを生成
        String[] adUnits = parameter.split(",");

        String adUnitID = "";
        if (adUnits.length > 0) {
            adUnitID = adUnits[0];
        }

        // GNADのパラメータとの差異がないかチェックする
        if ((gnadSize.w < 0 && gnadSize.w != -1) || (gnadSize.h < 0 && gnadSize.h != -2)) {
            Log.e("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + spaceid + " Invalid GNAdSize:" + gnadSize.w + "x" + gnadSize.h);
            listener.onAdFailedToLoad(1);
            return;
        }

        AdSize admobGnadSize = new AdSize(gnadSize.w, gnadSize.h);
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + spaceid + " AdSize=" + admobGnadSize.toString() + " adUnitID=" + adUnitID + " start.");

        adView = new AdView(context.getApplicationContext());
        adView.setAdUnitId(adUnitID);
        adView.setAdSize(admobGnadSize);
        // Registers this adapter as the view's listener so the overridden callbacks below fire for
        // this load.
        adView.setAdListener(this);
        AdRequest adRequest;
        if (testDevice != null) {
            // テスト用のリクエストコンフィグ
            ArrayList<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add(testDevice); // Test Device String
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            // MobileAds.setRequestConfiguration is process-wide, so this test device list stays in
            // effect for later ad requests made anywhere in the app, not just this view.
            MobileAds.setRequestConfiguration(configuration);
            adRequest = new AdRequest.Builder().build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        adView.loadAd(adRequest);
    }

    @Override
    public void onAdLoaded() {
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdLoaded");
        // Passes the loaded AdView itself to the mediation listener as the banner.
        listener.onAdLoaded(adView);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError errorCode) {
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdFailedToLoad");
        // Forwards the library's numeric error code unchanged.
        listener.onAdFailedToLoad(errorCode.getCode());
    }

    @Override
    public void onAdOpened() {
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdOpened");
        listener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdClosed");
        listener.onAdClosed();
    }

    @Override
    public void onAdClicked() {
        if (debugMode)
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdClicked");
        listener.onAdClicked();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Both fields are null after this, so later onPause and onResume calls do nothing.
        if (adView != null) {
            adView.destroy();
            adView = null;
            listener = null;
        }
    }
}

/*
 * Loads and shows a Google Ad Manager interstitial for the GN ad mediation layer. setUpWorker
 * saves the adapter version, reads the ad unit id from the options and starts a load. A successful
 * load stores the ad, attaches the full-screen callback and reports receipt, while a failure
 * clears the ad and reports error 80011. The stored ad is the only readiness state: canShow checks
 * it, show presents it, and the full-screen callback clears it after dismissal or a show failure,
 * so a spent ad cannot be shown again.
 */
package jp.co.privonia.gnsfullscreeninterstitialadapter;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;

public class GNSAdapterGoogleAdxFullscreenInterstitialAd extends GNSAdaptee {
    public static String ADAPTER_VERSION = "4.5.2";

    // デバッグ用のタグ
    public final static String TAG = "GoogleAdxFullscreen";
    // 媒体名
    public final static String AD_NAME = "GoogleAdx";
    public static String EXTERNAL_LINK_ID = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID = "external_link_media_id";

    /**
     * Non-null only between a successful load and that ad's dismissal or show failure.
     */
    private AdManagerInterstitialAd interstitialAd;
    private String adUnitId;

    /**
     * Receives events only for ads that onAdLoaded has attached it to.
     */
    private FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            mLog.debug(TAG, "onAdDismissedFullScreenContent");
            // The spent ad is cleared, close is reported, then the mediator resumes.
            interstitialAd = null;
            adapterDidCloseAd(GNSAdapterGoogleAdxFullscreenInterstitialAd.this, null);
            mediatorResume();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            // Show failures clear the ad, report a close and resume the mediator.
            mLog.debug(TAG, "onAdFailedToShowFullScreenContent");
            interstitialAd = null;
            adapterDidCloseAd(GNSAdapterGoogleAdxFullscreenInterstitialAd.this, null);
            mediatorResume();
        }

        @Override
        public void onAdImpression() {
            // Impressions are only logged; requestImp is sent from onAdShowedFullScreenContent
            // instead.
            mLog.debug(TAG, "onAdImpression");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            adapterDidShownAd(GNSAdapterGoogleAdxFullscreenInterstitialAd.this, null);
            requestImp();
        }
    };


    @Override
    protected void setUpWorker() {
        mLog.debug(TAG, "GNSAdapterGoogleAdxFullscreenFullscreen Interstitial version = 4.5.2");
        mLog.debug(TAG, "Google Ad Manager version = 20.0.0");
        saveAdapterVersion(ADAPTER_VERSION);

        // Each call starts a new load, which overwrites any unshown ad when it completes.
        adUnitId = mOptions.getString(EXTERNAL_LINK_ID);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        AdManagerInterstitialAd.load(
                mActivity,
                adUnitId,
                adRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {

                        GNSAdapterGoogleAdxFullscreenInterstitialAd.this.interstitialAd = interstitialAd;
                        // The callback is attached before adapterDidReceiveAd, so a show triggered
                        // after that report already has its events handled.
                        GNSAdapterGoogleAdxFullscreenInterstitialAd.this.interstitialAd.setFullScreenContentCallback(GNSAdapterGoogleAdxFullscreenInterstitialAd.this.fullScreenCallback);

                        GNSAdapterGoogleAdxFullscreenInterstitialAd.this.adapterDidReceiveAd(GNSAdapterGoogleAdxFullscreenInterstitialAd.this, null);

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // This refers to the outer field, since the load callback declares no
                        // field of that name.
                        interstitialAd = null;

                        didFailToLoadAdwithError(new GNSException(AD_NAME, 80011, null, mAsid));
                    }
                });
    }

    /**
     * このアダプターの媒体名を返します。
     */
    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    /**
     * 広告を表示します。
     */
    @Override
    public void show() {
        // Does nothing when no ad is stored, so a show before the load completes or after
        // dismissal is ignored without any callback.
        if (canShow()) {
            interstitialAd.show(mActivity);
        }
    }

    /**
     * このアダプター広告の状態を返します。
     * 広告が読み込み済みならEXISTSを設定します。
     */
    @Override
    public GNSAdapteeStatus getStatus() {
        // When no ad is stored, mStatus is returned unchanged, so this never lowers it from
        // EXISTS.
        if (canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;
    }

    @Override
    public boolean canShow() {
        return interstitialAd != null;
    }
}

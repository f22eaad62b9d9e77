/*
 * Wraps Vungle interstitial ads in the GNSAdaptee mediation interface. setUpWorker reads the app
 * id and placement reference id, starts the Vungle SDK only when the SDK reports it is not yet
 * initialised, and then calls createAndLoadAd. That method builds a fresh InterstitialAd whose
 * listener reports load, show start, end and failures to the mediator. canShow relies on the SDK's
 * canPlayAd, so readiness is tracked by Vungle rather than by a flag kept here.
 */
package jp.co.privonia.gnsfullscreeninterstitialadapter;

import android.util.Log;

import androidx.annotation.NonNull;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

public class GNSAdapterVungleFullscreenInterstitialAd extends GNSAdaptee {
    public static final String AD_NAME = "Vungle";
    public static final String TAG = AD_NAME;

    public static String ADAPTER_VERSION = "4.5.2";

    public static String EXTERNAL_LINK_ID_COLUMN_NAME = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID_COLUMN_NAME = "external_link_media_id";

    /**
     * Replaced by each createAndLoadAd call and null before the first one, which keeps canShow
     * false until then.
     */
    private InterstitialAd interstitialAd;
    private String appId;
    private String placementReferenceId;

    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    @Override
    public boolean isEnable() {
        try {
            // Looking the class up by name checks that the Vungle SDK classes are available.
            Class.forName("com.vungle.ads.VungleAds");
            return true;
        } catch (ClassNotFoundException e) {
            mLog.debug_e(TAG, "ClassNotFoundException " + AD_NAME);
            mLog.debug_e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    protected void setUpWorker() {
        mLog.debug(TAG, "GNSAdapterVungleFullscreen Interstitial version = 4.5.2");
        mLog.debug(TAG, "setUp Vungle");

        appId = mOptions.getString(EXTERNAL_LINK_ID_COLUMN_NAME);
        placementReferenceId = mOptions.getString(EXTERNAL_LINK_MEDIA_ID_COLUMN_NAME);

        mLog.debug(TAG, "AppId=" + appId);
        mLog.debug(TAG, "placementReferenceId=" + placementReferenceId);

        // VungleAds.isInitialized reflects the SDK as a whole, so a second adapter instance skips
        // init and loads at once.
        if (!VungleAds.isInitialized()) {
            VungleAds.init(mActivity, appId, new InitializationListener() {
                @Override
                public void onSuccess() {
                    createAndLoadAd();
                }

                @Override
                public void onError(@NonNull VungleError vungleError) {
                    Log.d(TAG, "onError():" + vungleError.getErrorMessage());
                    // Init failure is reported as a load failure with code 80001; no ad object is
                    // created.
                    didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 80001, "Error in initializing Vungle SDK: " + vungleError.getLocalizedMessage(), mAsid));
                }
            });
        } else {
            createAndLoadAd();
        }

        // Runs right after the init or load request is issued, before any asynchronous result
        // arrives.
        saveAdapterVersion(ADAPTER_VERSION);
    }

    private void createAndLoadAd() {
        // Each call creates a new ad object with a default AdConfig, dropping the earlier one and
        // its listener.
        interstitialAd = new InterstitialAd(mActivity, placementReferenceId, new AdConfig());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                adapterDidReceiveAd(GNSAdapterVungleFullscreenInterstitialAd.this, null);
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {
                // The impression is requested before shown is reported to the mediator.
                requestImp();
                adapterDidShownAd(GNSAdapterVungleFullscreenInterstitialAd.this, null);
            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                // requestFinished is sent before the close, and mediatorResume runs last.
                requestFinished();
                adapterDidCloseAd(GNSAdapterVungleFullscreenInterstitialAd.this, null);
                mediatorResume();
            }

            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd) {
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
                // Load and play failures share code 80011; only the message prefix tells them
                // apart.
                didFailToLoadAdwithError(new GNSException(AD_NAME, 80011,"Error in loading an ad: " + adError.getLocalizedMessage(), mAsid));
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
                didFailToLoadAdwithError(new GNSException(AD_NAME, 80011,"Error in playing an ad: " + adError.getLocalizedMessage(), mAsid));
                // After show() the mediator drops load failures, so close is also reported.
                adapterDidCloseAd(GNSAdapterVungleFullscreenInterstitialAd.this, null);
                // Close and resume follow the play failure so the mediator leaves the show state,
                // as it does after onAdEnd.
                mediatorResume();
            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {
            }
        });

        // The outcome is delivered only through onAdLoaded or onAdFailedToLoad set above.
        interstitialAd.load(null);
    }

    @Override
    public GNSAdapteeStatus getStatus() {
        if(canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;
    }

    @Override
    public boolean canShow() {
        // Both checks are needed: the object is null before createAndLoadAd, and once built it can
        // only play after the SDK reports a loaded ad.
        return (interstitialAd != null && interstitialAd.canPlayAd());
    }

    @Override
    public void show() {
        if(canShow()) {
            // Playback is started with the application context rather than the activity.
            interstitialAd.play(mActivity.getApplicationContext());
        }
    }
}

/*
 * Wraps Pangle interstitial ads in the GNSAdaptee mediation interface. setUpWorker reads the app
 * and placement ids from mOptions, starts the Pangle SDK if this instance has not yet done so, and
 * then requests an ad. The load listener stores the returned ad and attaches the interaction
 * listener. The stored interstitialAd is the state shared across the class: load sets it, canShow
 * and getStatus read it, and dismissal or a show failure clears it, so each loaded ad can be shown
 * at most once.
 */
package jp.co.privonia.gnsfullscreeninterstitialadapter;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

public class GNSAdapterPangleFullscreenInterstitialAd extends GNSAdaptee {
    public static final String AD_NAME = "Pangle";
    public static final String TAG = "GNSPangle";

    /**
     * Passed to saveAdapterVersion on every setUpWorker call; it is not final, so a change made
     * elsewhere would be saved instead.
     */
    public static String ADAPTER_VERSION = "4.5.2";

    private String appId = "";
    private String placementId = "";
    private PAGInterstitialAd interstitialAd;
    /**
     * Set to true only in initCallback.success, and it is an instance field. Each new adapter
     * instance therefore calls PAGSdk.init again, while a repeated setUpWorker on the same
     * instance goes straight to loadInterstitial.
     */
    private boolean sdkInitialized = false;

    /**
     * Keys looked up in mOptions: the first gives the Pangle app id, the second the placement id
     * that loadInterstitial requests.
     */
    public static String EXTERNAL_LINK_ID = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID = "external_link_media_id";

    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    @Override
    public boolean isEnable() {
        try {
            // Looking the class up by name checks that the Pangle SDK classes are available.
            Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGSdk");
            return true;
        } catch (ClassNotFoundException e) {
            mLog.debug_e(TAG, "ClassNotFoundException " + AD_NAME);
            mLog.debug_e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    protected void setUpWorker() {
        mLog.debug(TAG, "GNSAdapterGNSPangleFullscreen Interstitial version = 4.5.2");

        saveAdapterVersion(ADAPTER_VERSION);

        appId = mOptions.getString(EXTERNAL_LINK_ID);
        placementId = mOptions.getString(EXTERNAL_LINK_MEDIA_ID);

        Log.d(TAG, "mPangleAppId: " + appId);
        Log.d(TAG, "mPanglePlacementId: " + placementId);

        // Initialisation is asynchronous, so on first setup the load is started from
        // initCallback.success rather than here.
        if (!sdkInitialized) {
            PAGConfig pagConfig = new PAGConfig.Builder()
                    .appId(appId)
                    .debugLog(true)  // デバッグログを有効化
                    .build();
            PAGSdk.init(mActivity, pagConfig, initCallback);
        } else {
            loadInterstitial();
        }
    }

    /**
     * Built when the field is initialised, so it exists before setUpWorker first passes it to
     * PAGSdk.init.
     */
    private final PAGSdk.PAGInitCallback initCallback = new PAGSdk.PAGInitCallback() {
        @Override
        public void success() {
            Log.d(TAG, "pangle init success: ");
            sdkInitialized = true;
            loadInterstitial();
        }

        @Override
        public void fail(int code, String msg) {
            Log.d(TAG, "pangle init fail: " + code);
            // Init failure is reported as a load failure with code 80001 and Pangle's message; no
            // load is attempted afterwards.
            didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 80001, msg, mAsid));
        }
    };

    /**
     * Reached from init success or directly from setUpWorker; the result arrives only through
     * loadListener.
     */
    private void loadInterstitial() {
        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(placementId, request, loadListener);
    }

    private final PAGInterstitialAdLoadListener loadListener = new PAGInterstitialAdLoadListener() {
        @Override
        public void onError(int code, String message) {
            // Load errors use code 80011, which keeps them apart from the 80001 init failure.
            didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 80011, message, mAsid));
        }

        @Override
        public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
            // The interaction listener is attached before the mediator hears of the ad, so show
            // callbacks reach this adapter from the first show on.
            interstitialAd = pagInterstitialAd;
            interstitialAd.setAdInteractionListener(interactionListener);
            adapterDidReceiveAd(GNSAdapterPangleFullscreenInterstitialAd.this , null);
        }
    };

    /**
     * Show failure and dismissal run the same steps: clear the ad, report close, then resume the
     * mediator. As a result, the mediator is resumed whichever way the show ends.
     */
    private final PAGInterstitialAdInteractionListener interactionListener = new PAGInterstitialAdInteractionCallback() {
        @Override
        public void onAdShowFailed(@NonNull PAGErrorModel pagErrorModel) {
            // Clearing the ad makes canShow false, so a further show() does nothing until a new
            // load succeeds.
            interstitialAd = null;
            adapterDidCloseAd(GNSAdapterPangleFullscreenInterstitialAd.this, null);
            mediatorResume();
        }

        @Override
        public void onAdShowed() {
            adapterDidShownAd(GNSAdapterPangleFullscreenInterstitialAd.this, null);
            requestImp();
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdDismissed() {
            interstitialAd = null;
            adapterDidCloseAd(GNSAdapterPangleFullscreenInterstitialAd.this, null);
            mediatorResume();
        }
    };

    /**
     * Only raises mStatus to EXISTS; when no ad is held it returns whatever mStatus already
     * contains.
     */
    @Override
    public GNSAdapteeStatus getStatus() {
        if(canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;
    }

    @Override
    public boolean canShow() {
        return (interstitialAd != null);
    }

    @Override
    public void show() {
        // With no loaded ad this is a no-op, and no callback or close is reported.
        if(canShow()) {
            interstitialAd.show(mActivity);
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

}

/*
 * Wraps Unity Ads interstitial placements in the GNSAdaptee mediation interface. setUpWorker reads
 * the game and placement ids, initialises Unity Ads with the application context and requests a
 * load at once. The loaded flag is the shared state: the load callback sets it, canShow and
 * getStatus read it, and the load-failure and show-end callbacks clear it. show hands control to
 * Unity Ads with showListener, which requests the impression when the ad starts and reports close
 * when it ends.
 */
package jp.co.privonia.gnsfullscreeninterstitialadapter;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

public class GNSAdapterUnityAdsFullscreenInterstitialAd extends GNSAdaptee {
    public static final String AD_NAME = "UnityAds";
    public static final String TAG = AD_NAME;

    public static String ADAPTER_VERSION = "4.5.2";

    private String gameId = "";
    private String placementId = "";
    /**
     * False after setup starts and after any load failure, show failure or show completion; true
     * only after a load callback.
     */
    private boolean loaded = false;

    public static String EXTERNAL_LINK_ID = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID = "external_link_media_id";

    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    @Override
    public boolean isEnable() {
        try {
            // Looking the class up by name checks that the Unity Ads SDK classes are available.
            Class.forName("com.unity3d.ads.UnityAds");
            return true;
        } catch (ClassNotFoundException e) {
            mLog.debug_e(TAG, "ClassNotFoundException " + AD_NAME);
            mLog.debug_e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    protected void setUpWorker() {
        mLog.debug(TAG, "GNSAdapterUnityAdsFullscreen Interstitial version = 4.5.2");
        // The SDK version is only logged; it has no effect on the flow.
        String version = UnityAds.getVersion();
        mLog.debug(TAG,"setup: " + version);

        saveAdapterVersion(ADAPTER_VERSION);

        gameId = mOptions.getString(EXTERNAL_LINK_ID);
        placementId = mOptions.getString(EXTERNAL_LINK_MEDIA_ID);
        mLog.debug(TAG,"mGameId = " + gameId);
        mLog.debug(TAG,"mPlacementId = " + placementId);

        // Reset before the new load so that canShow stays false until onUnityAdsAdLoaded runs for
        // this request.
        loaded = false;

        // No initialisation listener is used; the load request is issued right after initialize
        // without waiting for it to complete.
        UnityAds.initialize(mActivity.getApplicationContext(), gameId);
        UnityAds.load(placementId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String loadedPlacementId) {
                // Set before the placement check, so canShow() becomes true even when
                // loadedPlacementId differs from placementId. Only a matching placement is reported
                // as received.
                loaded = true;
                mLog.debug(TAG,"onUnityAdsAdLoaded placementId=" + loadedPlacementId);
                if (placementId.equals(loadedPlacementId) == true) {
                    adapterDidReceiveAd(GNSAdapterUnityAdsFullscreenInterstitialAd.this, null);
                } else {
                    mLog.debug(TAG,"onUnityAdsAdLoaded placement Mismatch");
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String loadedPlacementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
                loaded = false;
                mLog.e(TAG,"onUnityAdsFailedToLoad: message=" + message);
                // Load failures use code 81001, which keeps them apart from the show-failure code
                // 80031 used in showListener.
                didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 81001, message, mAsid));
            }
        });
    }

    @Override
    public GNSAdapteeStatus getStatus() {
        // Only raises mStatus to EXISTS; when nothing is loaded the earlier mStatus is returned
        // unchanged.
        if(canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;    }

    @Override
    public boolean canShow() {
        return loaded;
    }

    @Override
    public void show() {
        // Needs both a completed load and a non-null placement id; otherwise nothing happens and
        // no callback fires.
        if(canShow() && placementId != null) {

            UnityAds.show(mActivity, placementId, showListener);
            // Shown is reported as soon as the show is requested, before Unity confirms a start;
            // the impression itself waits for onUnityAdsShowStart.
            adapterDidShownAd(this,  null);
        }
    }

    /**
     * A single listener instance serves every show call on this adapter, so each callback compares
     * or logs the placement id Unity passes in.
     */
    private final IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String shownPlacementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            loaded = false;
            mLog.e(TAG, "onUnityAdsShowFailure: placementId=" + shownPlacementId +  message);
            // Show failures go through the load-failure path with code 80031. After show() the
            // mediator drops load failures, so close is also reported to end the show.
            didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 80031, "onUnityAdsFinish: placementId=" + shownPlacementId + message, mAsid));
            adapterDidCloseAd(GNSAdapterUnityAdsFullscreenInterstitialAd.this, null);
            mediatorResume();
        }

        @Override
        public void onUnityAdsShowStart(String shownPlacementId) {
            // Only the configured placement counts an impression; starts for any other placement
            // are ignored.
            if (placementId.equals(shownPlacementId) == true) {
                mLog.debug(TAG, "onUnityAdsShowStart placementId=" + shownPlacementId);
                requestImp();
            }
        }

        @Override
        public void onUnityAdsShowClick(String shownPlacementId) {
            mLog.debug(TAG, "onUnityAdsShowClick placementId=" + shownPlacementId);
        }

        @Override
        public void onUnityAdsShowComplete(String shownPlacementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            // Clearing loaded stops a second show of the same ad; close and mediatorResume then
            // end the show for the mediator.
            loaded = false;
            mLog.debug(TAG, "onUnityAdsFinish: placementId=" + shownPlacementId + " FinishState: " + unityAdsShowCompletionState);
            adapterDidCloseAd(GNSAdapterUnityAdsFullscreenInterstitialAd.this, null);
            mediatorResume();
        }
    };
}

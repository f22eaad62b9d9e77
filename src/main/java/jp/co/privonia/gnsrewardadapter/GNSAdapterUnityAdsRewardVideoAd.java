/*
 * Adapts Unity Ads reward videos to the GN mediation adaptee. setUpWorker reads a game id and a
 * placement id from the options, initializes Unity Ads and starts loading that placement. The load
 * listener sets the shared loaded flag, which canShow and getStatus read, and reports a received
 * ad only for a matching placement. show hands the placement to Unity Ads with showListener, whose
 * callbacks clear the flag, request the impression on start, pay the reward only on a completed
 * view, and report a close and resume the mediator after a show ends or fails.
 */
package jp.co.privonia.gnsrewardadapter;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardData;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

/**
 * Mediation adapter for Unity Ads reward videos, keyed by a game id and a placement id from the
 * options. A completed show rewards the user with the zone's reward type and amount.
 */
public class GNSAdapterUnityAdsRewardVideoAd extends GNSAdaptee {
    public static final String AD_NAME = "UnityAds";
    public static final String TAG = AD_NAME;

    /**
     * Logged and passed to saveAdapterVersion on each setUpWorker call.
     */
    public static String ADAPTER_VERSION = "4.5.2";

    private String gameId = "";
    private String placementId = "";
    /**
     * Set true by a successful load and cleared by a failed load and by the end or failure of a
     * show; written from the Unity Ads listeners.
     */
    private boolean loaded = false;

    /**
     * Option keys setUpWorker reads: the first gives the Unity Ads game id, the second the
     * placement id.
     */
    public static String EXTERNAL_LINK_ID = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID = "external_link_media_id";

    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    @Override
    public boolean isEnable() {
        // Probes for the Unity Ads class by name, so a build without that library reports false
        // here instead of reaching its calls.
        try {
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
        mLog.debug(TAG, "GNSAdapterUnityAdsRewardVideo version = " + ADAPTER_VERSION);
        mLog.debug(TAG, "setup: " + UnityAds.getVersion());

        saveAdapterVersion(ADAPTER_VERSION);

        gameId = mOptions.getString(EXTERNAL_LINK_ID);
        placementId = mOptions.getString(EXTERNAL_LINK_MEDIA_ID);
        mLog.debug(TAG, "mGameId = " + gameId);
        mLog.debug(TAG, "mPlacementId = " + placementId);

        // Cleared before the new load so canShow stays false until this load's listener reports
        // success.
        loaded = false;

        // Initialization comes before the load request, both using the application context's game
        // id and the placement read above.
        UnityAds.initialize(mActivity.getApplicationContext(), gameId);
        UnityAds.load(placementId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String loadedPlacementId) {
                loaded = true;
                mLog.debug(TAG, "onUnityAdsAdLoaded placementId=" + loadedPlacementId);
                // Unity Ads names the placement it loaded; only this adaptee's placement is
                // reported as received, though loaded was set either way.
                if (placementId.equals(loadedPlacementId)) {
                    adapterDidReceiveAd(GNSAdapterUnityAdsRewardVideoAd.this, null);
                } else {
                    mLog.debug(TAG, "onUnityAdsAdLoaded placement Mismatch");
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String loadedPlacementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
                loaded = false;
                mLog.e(TAG, "onUnityAdsFailedToLoad: message=" + message);
                // Load failures use code 81001 and carry the Unity Ads message and this adaptee's
                // mAsid.
                didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 81001, message, mAsid));
            }
        });
    }

    @Override
    public GNSAdapteeStatus getStatus() {
        // EXISTS is stored once a load has succeeded; otherwise whatever status mStatus already
        // held is returned unchanged.
        if (canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;
    }

    @Override
    public boolean canShow() {
        return loaded;
    }

    @Override
    public GNSVideoRewardData getVideoRewardData() {
        // Built once from mType and mAmount and then cached, so later changes to those fields
        // don't reach an existing mRewardData.
        if (mRewardData == null) {
            mRewardData = new GNSVideoRewardData(mType);
            mRewardData.amount = mAmount;
        }
        return mRewardData;
    }

    @Override
    public void show() {
        // Does nothing unless a load succeeded and a placement id is set; adapterDidShownAd is
        // reported right after the request, before Unity Ads reports the show start.
        if (canShow() && placementId != null) {
            UnityAds.show(mActivity, placementId, showListener);
            adapterDidShownAd(this, null);
        }
    }

    private final IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String shownPlacementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            // Only the load listener sets loaded again, so another setUpWorker load is needed
            // before the next show.
            loaded = false;
            mLog.e(TAG, "onUnityAdsShowFailure: placementId=" + shownPlacementId + message);
            // Show failures use code 80031 and go through the same load-failure path as failed
            // loads.
            didFailToLoadAdwithError(new GNSVideoRewardException(AD_NAME, 80031, "onUnityAdsFinish: placementId=" + shownPlacementId + message, mAsid));
            // After show() the mediator drops load failures, so close is reported to end the show.
            adapterDidCloseAd(GNSAdapterUnityAdsRewardVideoAd.this, null);
            mediatorResume();
        }

        @Override
        public void onUnityAdsShowStart(String shownPlacementId) {
            // The impression is requested only when the started placement is this adaptee's.
            if (placementId.equals(shownPlacementId)) {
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
            loaded = false;
            mLog.debug(TAG, "onUnityAdsFinish: placementId=" + shownPlacementId + " FinishState: " + unityAdsShowCompletionState);
            // Only a video watched to the end earns the reward; a skipped one just closes.
            if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED
                    && mAdapteeListener instanceof GNSRewardVideoAdapteeListener) {
                ((GNSRewardVideoAdapteeListener) mAdapteeListener).didRewardUserWithReward(GNSAdapterUnityAdsRewardVideoAd.this, null);
            }
            // Reached for completed and skipped views alike, so the close always follows a
            // finished show and the mediator then resumes.
            adapterDidCloseAd(GNSAdapterUnityAdsRewardVideoAd.this, null);
            mediatorResume();
        }
    };
}

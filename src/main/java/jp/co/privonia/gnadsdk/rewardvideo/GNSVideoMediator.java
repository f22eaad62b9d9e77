/*
 * Reward-video mediator built on GNSAdMediator. Its constructor points zone-info fetching at the
 * test base URL when GNSEnv test mode is on, and sets mWorkerListener to a WorkerListener. Adapter
 * load results go from the WorkerListener to mMediator. executeCallbackListener then passes
 * SUCCESS and FAIL on to the app's GNSRewardVideoAdListener on the UI thread. Start, close and
 * reward events skip mMediator and go straight to the app listener with the adapter's reward data.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

/**
 * Sets the reward video zone-info URL. Adapter events are relayed to the app listener on the UI
 * thread; rewards carry the adapter's reward data.
 */
public class GNSVideoMediator extends GNSAdMediator {

    private GNSRewardVideoAdListener mRewardVideoListener;

    public GNSVideoMediator(Activity activity, String zoneId, String ua) {
        super(activity, zoneId, ua);
        // Test mode is read once at construction, so GNSEnv.setManifestMetaData must run first or
        // the default of false applies.
        setZoneInfoUrl(GNSEnv.getInstance().getTestMode() ?
                GNSEnv.getInstance().getTestSdkBaseUrl() : "https://ads.example/yie/ld/rwd");
        mWorkerListener = new WorkerListener();
    }

    @Override
    public void executeCallbackListener(final MediatorNotifyStatus notifyStatus, final GNSException e) {
        // The base class handles the status before the app listener is queued.
        super.executeCallbackListener(notifyStatus, e);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked when the Runnable runs, so a listener cleared in the meantime receives
                // nothing.
                if (mRewardVideoListener == null) return;
                if (notifyStatus == MediatorNotifyStatus.SUCCESS) {
                    mLog.i("Mediator", "Video load success adNetwork=" + e.getAdnetworkName());
                    mRewardVideoListener.rewardVideoAdDidReceiveAd(e.getAdnetworkName());
                } else if (notifyStatus == MediatorNotifyStatus.FAIL) {
                    mLog.i("Mediator", "Video load failed " + e.getCode());
                    // Statuses other than SUCCESS and FAIL reach no app callback.
                    mRewardVideoListener.didFailToLoadWithError(toRewardException(e));
                }
            }
        });
    }

    /**
     * Keeps the network name, code, message and ad source id. For example, a plain GNSException
     * with code 1011 becomes a GNSVideoRewardException with code 1011.
     */
    private static GNSVideoRewardException toRewardException(GNSException e) {
        if (e instanceof GNSVideoRewardException) {
            return (GNSVideoRewardException) e;
        }
        return new GNSVideoRewardException(e.getAdnetworkName(), e.getCode(), e.getMessage(), e.getAdsourceId());
    }

    public void setRewardVideoAdListener(GNSRewardVideoAdListener listener) {
        mRewardVideoListener = listener;
    }

    public class WorkerListener implements GNSAdaptee.GNSRewardVideoAdapteeListener {
        /**
         * Private, so only the enclosing mediator creates it.
         */
        private WorkerListener() {}

        @Override
        public void didFailToLoadAdwithError(GNSException e) {
            mLog.debug("Mediator", "Video ad loading failed " + e.getAdnetworkName());
            mMediator.didFailToLoadAdwithError(e);
        }

        @Override
        public void adapterDidReceiveAd(GNSAdaptee adapter, Object extra) {
            mLog.debug("Mediator", "Video ad loading success " + adapter.getAdnetworkName());
            mMediator.adapterDidReceiveAd(adapter);
        }

        @Override
        public void adapterDidShownAd(final GNSAdaptee adapter, Object extra) {
            // The early return avoids posting when no listener is set. The check inside the
            // Runnable covers a listener cleared before it runs.
            if (mRewardVideoListener == null) return;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The reward data is read on the UI thread when the Runnable runs, not when
                    // the event arrived.
                    if (mRewardVideoListener != null) mRewardVideoListener.rewardVideoAdDidStartPlaying(adapter.getVideoRewardData());
                }
            });
        }

        @Override
        public void adapterDidCloseAd(final GNSAdaptee adapter, Object extra) {
            if (mRewardVideoListener == null) return;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mRewardVideoListener != null) mRewardVideoListener.rewardVideoAdDidClose(adapter.getVideoRewardData());
                }
            });
        }

        @Override
        public void didRewardUserWithReward(final GNSAdaptee adapter, Object extra) {
            if (mRewardVideoListener == null) return;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mRewardVideoListener != null) mRewardVideoListener.didRewardUserWithReward(adapter.getVideoRewardData());
                }
            });
        }
    }
}

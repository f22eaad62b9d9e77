/*
 * Fullscreen interstitial flavour of the shared ad mediator. The constructor marks the zone type,
 * picks the zone info URL (the test base URL in test mode, otherwise a fixed URL) and installs a
 * WorkerListener for adapter events. Load outcomes go through the base mediator and
 * executeCallbackListener, which posts success or failure to the app listener on the UI thread.
 * Show and close events from adapters are posted there directly.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

public class GNSFullscreenInterstitialMediator extends GNSAdMediator {

    private GNSFullscreenInterstitialAdListener mFullscreenInterstitialListener;

    public GNSFullscreenInterstitialMediator(Activity activity, String zoneId, String ua) {
        super(activity, zoneId, ua);

        setZoneTypeFullscreenInterstitial();
        setZoneInfoUrl(GNSEnv.getInstance().getTestMode()?
                GNSEnv.getInstance().getTestSdkBaseUrl():"https://ads.example/yie/ld/sm");
        mWorkerListener = new WorkerListener();
    }

    /**
     * Runs base handling first, and only SUCCESS and FAIL then reach the app. On SUCCESS the
     * network name is read from e, so e must be non-null then too. The listener is checked inside
     * each posted Runnable, so clearing it before the post runs drops the callback.
     */
    @Override
    public void executeCallbackListener(final MediatorNotifyStatus notifyStatus, final GNSException e){
        super.executeCallbackListener(notifyStatus, e);
        if (notifyStatus == MediatorNotifyStatus.SUCCESS){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mLog.i("Mediator", "Fullscreen interstitial load success Successful application side notification adNetwork="+e.getAdnetworkName());
                    if (mFullscreenInterstitialListener == null) return;
                    mFullscreenInterstitialListener.fullscreenInterstitialAdDidReceiveAd(e.getAdnetworkName());
                }
            });
        }else if (notifyStatus == MediatorNotifyStatus.FAIL){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mLog.i("Mediator", "Fullscreen interstitial load success Successful application side notification");
                    if (mFullscreenInterstitialListener == null) return;
                    mFullscreenInterstitialListener.didFailToLoadWithError(e);
                }
            });
        }
    }

    /**
     * Passing null detaches the app; the ad wrapper does this before destroy.
     */
    public void setFullscreenInterstitialAdListener(GNSFullscreenInterstitialAdListener listener){
        mFullscreenInterstitialListener = listener;
    }

    /**
     * Load results go to mMediator unchanged. Show and close are posted to the UI thread, and the
     * listener is checked for null both before posting and when running, since it can be cleared
     * in between.
     */
    public class WorkerListener implements GNSAdaptee.GNSAdapteeListener {
        private WorkerListener() {}

        @Override
        public void didFailToLoadAdwithError(GNSException e) {
            mLog.debug("Mediator", "Fullscreen ad loading failed "+e.getAdnetworkName());
            mMediator.didFailToLoadAdwithError(e);
        }

        @Override
        public void adapterDidReceiveAd(final GNSAdaptee adapter, Object extra) {
            mLog.debug("Mediator", "Fullscreen ad loading success "+adapter.getAdnetworkName());
            mMediator.adapterDidReceiveAd(adapter);
        }

        @Override
        public void adapterDidShownAd(final GNSAdaptee adapter, Object extra) {
            mLog.debug("Mediator", "Fullscreen ad is showing "+adapter.getAdnetworkName());
            if (mFullscreenInterstitialListener == null) return;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mFullscreenInterstitialListener != null) mFullscreenInterstitialListener.fullscreenInterstitialAdWillPresentScreen(adapter.getAdnetworkName());
                }
            });
        }

        @Override
        public void adapterDidCloseAd(final GNSAdaptee adapter, Object extra) {
            mLog.debug("Mediator", "Fullscreen ad is closed " + adapter.getAdnetworkName());
            if (mFullscreenInterstitialListener == null) return;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mFullscreenInterstitialListener != null) mFullscreenInterstitialListener.fullscreenInterstitialAdDidClose(adapter.getAdnetworkName());
                }
            });
        }
    }
}

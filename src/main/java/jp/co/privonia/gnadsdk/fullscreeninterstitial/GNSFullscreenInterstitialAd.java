/*
 * Public entry point for a fullscreen interstitial ad in one zone. The constructor starts crash
 * reporting, loads manifest settings into the environment and logger, creates the mediator with
 * the stored user agent, and binds to the host activity. The host's start, resume, pause and stop
 * then reach the mediator, and its destroy releases it. loadRequest and show check preconditions,
 * then delegate to the mediator, and each failure reaches the app listener as
 * didFailToLoadWithError. Both methods are synchronized on the ad instance.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspector;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorListener;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;
import jp.co.privonia.gnadsdk.internal.mediation.GNSLifecycleBinder;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * Wraps one mediator per zone, tied to the host activity's lifecycle. After host destroy the
 * mediator is null and canShow returns false; setFullscreenInterstitialAdListener and setZoneId use
 * it directly, so call them before destroy.
 */
public class GNSFullscreenInterstitialAd {

    public static String TAG = "FullscreenInterstitial";

    private Activity mActivity;
    private String mZoneId;
    private GNSFullscreenInterstitialMediator mMediator;
    private GNSFullscreenInterstitialAdListener mListener;
    private GNAdLogger mLog;
    private GNSLifecycleBinder mLifecycleBinder;


    /**
     * activity must not be null, since its application context is used before any other work.
     */
    public GNSFullscreenInterstitialAd(String zoneId, Activity activity) {
        mZoneId = zoneId;
        mActivity = activity;
        // Crash Reporting Start
        GNSCrashReporter.startCrashReporting(activity.getApplicationContext());
        // Load settings from Manifest metadata
        GNSEnv.getInstance().setManifestMetaData(activity);
        mLog = GNAdLogger.getInstance();
        mLog.setManifestMetaData(activity.getApplicationContext());
        mLog.i(TAG, "GNAdSDK ver=8.9.0");
        mLog.i(TAG, "zoneId=" + mZoneId);
        if (mMediator == null) {
            mMediator = new GNSFullscreenInterstitialMediator(mActivity, mZoneId, GNSPrefUtil.getUserAgent(mActivity));
        }
        bindLifecycle(activity);
    }

    // Host lifecycle 連携
    private void bindLifecycle(Activity activity) {
        // Each callback reads the mediator through getMediator at call time, so events after
        // destroy find null and do nothing.
        mLifecycleBinder = new GNSLifecycleBinder(activity, new GNSLifecycleBinder.GNSLifecycleCallback() {
            @Override
            public void onHostStart() {
                GNSAdMediator mdr = getMediator(GNSFullscreenInterstitialAd.this);
                if (mdr != null) mdr.start();
            }

            @Override
            public void onHostResume() {
                GNSAdMediator mdr = getMediator(GNSFullscreenInterstitialAd.this);
                if (mdr != null) mdr.resume();
            }

            @Override
            public void onHostPause() {
                GNSAdMediator mdr = getMediator(GNSFullscreenInterstitialAd.this);
                if (mdr != null) mdr.pause();
            }

            @Override
            public void onHostStop() {
                GNSAdMediator mdr = getMediator(GNSFullscreenInterstitialAd.this);
                if (mdr != null) mdr.stop();
            }

            @Override
            public void onHostDestroy() {
                destroyFromHost(GNSFullscreenInterstitialAd.this);
            }
        });
    }

    /**
     * Ready only while the mediator exists and its playable list has at least one entry.
     */
    public boolean canShow() {
        return mMediator != null && ! mMediator.getPlayableList().isEmpty();
    }

    /**
     * Detaches the app listener before destroying the mediator so it raises no more callbacks,
     * then nulls the field, which makes loadRequest, show and canShow inert. Exceptions are only
     * logged.
     */
    private void destroyInternal() {
        mLog.debug(TAG, "destroy()");
        try {
            if (mMediator != null) {
                mMediator.setFullscreenInterstitialAdListener(null);
                mMediator.destroy();
                mMediator = null;
            }
        } catch (Exception e) {
            mLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns true only when the request was handed to the mediator. Being offline gives code
     * 1001, and other exceptions become 9001 with their message; both go to the listener on the
     * calling thread. After destroy it only logs a warning.
     */
    public synchronized boolean loadRequest(){
        mLog.i(TAG, "loadRequest zoneID=" + mZoneId);
        if (mMediator != null) {
            try {
                if (!GNUtil.isConnected(mActivity)) {
                    throw new GNSException("Privonia", 1001);
                }
                mMediator.loadRequest();
                return true;
            } catch (GNSException e) {
                if (mListener != null) mListener.didFailToLoadWithError(e);
            } catch (Exception e) {
                mLog.debug_w(TAG, e.getMessage());
                if (mListener != null) mListener.didFailToLoadWithError(new GNSException("Privonia", 9001, e.getMessage()));
            }
        } else {
            mLog.w(TAG, "can not loadRequest because Mediator is null");
        }
        return false;
    }
    public void openAdInspector(Activity activity, GNSAdInspectorListener listener) {
        openAdInspector(activity, listener, null);
    }

    /**
     * The given zone is adopted only if it is non-empty and the current zone is null or empty. For
     * example, current "" with "z1" sets "z1" on the ad and the mediator; otherwise the existing
     * zone stays. After destroy the inspector gets null waterfall info and a null mediator.
     */
    public void openAdInspector(Activity activity, GNSAdInspectorListener listener, String zoneId) {
        if (zoneId != null && ! zoneId.isEmpty() && (mZoneId == null || mZoneId.isEmpty())) {
            this.mZoneId = zoneId;
            if (mMediator != null) mMediator.setZoneId(mZoneId);
        }
        // Inspector用のWaterfallInfo抽出
        GNSAdInspector.launchInspector(activity,
                mMediator != null ? GNSInspectorBridge.extractWaterfallInfo(mMediator) : null, listener, mMediator);
    }

    public void setCustomAdNetworkEnabled(boolean flag) {
        GNSAdInspector.setCustomAdNetworkEnabled(flag);
    }

    /**
     * Kept here for errors raised by loadRequest and show, and passed to the mediator for its own
     * load, show and close callbacks.
     */
    public void setFullscreenInterstitialAdListener(GNSFullscreenInterstitialAdListener listener) {
        this.mListener = listener;
        mMediator.setFullscreenInterstitialAdListener(listener);
    }

    public void setZoneId(String zoneId){
        mZoneId = zoneId;
        mMediator.setZoneId(mZoneId);
    }

    /**
     * Checks run in order: a previous ad still playing gives 10521, nothing playable gives 10511,
     * and being offline gives 1001. Only then does the mediator show. Show failures also use the
     * load-error callback.
     */
    public synchronized boolean show(){
        mLog.i(TAG, "show Start");
        boolean result = false;
        if (mMediator != null) {
            try {
                if (mMediator.mPrevPlaying) {
                    throw new GNSException("Privonia", 10521);
                }
                if (! canShow()) {
                    throw new GNSException("Privonia", 10511);
                }
                if (!GNUtil.isConnected(mActivity)) {
                    throw new GNSException("Privonia", 1001);
                }
                mMediator.show();
                result = true;
            } catch (GNSException e) {
                if (mListener != null) mListener.didFailToLoadWithError(e);
            } catch (Exception e) {
                // Clears the playing flag after an unexpected error so the next show is not
                // rejected with 10521.
                mMediator.mPrevPlaying = false;
                if (mListener != null) mListener.didFailToLoadWithError(new GNSException("Privonia", 9001, e.getMessage()));
            }
        }

        return result;
    }

    /**
     * Package-level accessors that let the lifecycle callback read the mediator and tear it down.
     */
    static GNSFullscreenInterstitialMediator getMediator(GNSFullscreenInterstitialAd ad) { return ad.mMediator; }

    static void destroyFromHost(GNSFullscreenInterstitialAd ad) { ad.destroyInternal(); }
}

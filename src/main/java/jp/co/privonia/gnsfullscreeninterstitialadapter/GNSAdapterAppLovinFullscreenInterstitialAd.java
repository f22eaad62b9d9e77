/*
 * Loads and shows an AppLovin MAX interstitial for the GN ad mediation layer, acting as both the
 * adaptee and the MAX ad listener. setUpWorker reads the zone id from the options; on the first
 * call it initializes the AppLovin SDK and loads once initialization completes, and on later calls
 * it loads at once. Load failures are retried with a fresh interstitial until five retries are
 * used, then reported as error 80011. Display, hide and display-failure events map to the
 * mediator's shown, closed and resume callbacks.
 */
package jp.co.privonia.gnsfullscreeninterstitialadapter;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;

public class GNSAdapterAppLovinFullscreenInterstitialAd extends GNSAdaptee implements MaxAdListener {

    public static String ADAPTER_VERSION = "4.5.2";

    private String zoneId = "";
    /**
     * Reset only when a load succeeds, so once retries are exhausted the next failure is reported
     * at once without retrying.
     */
    private int retryCount;
    private final int maxRetries = 5;

    // デバッグ用のタグ
    public final static String TAG   = "GNSAdapterAppLovin";

    // 媒体名
    public final static String AD_NAME = "AppLovin";
    public static String EXTERNAL_LINK_ID_COLUMN_NAME = "external_link_id";
    private boolean              sdkInitialized = false;
    private MaxInterstitialAd interstitialAd;
    public GNSAdapterAppLovinFullscreenInterstitialAd() {
        super();
    }

    @Override
    public boolean isEnable() {
        try {
            // Returns true only when the AppLovin SDK classes are on the classpath.
            Class.forName("com.applovin.sdk.AppLovinSdk");
            return true;
        }  catch (ClassNotFoundException e) {
            mLog.debug_e(TAG, "ClassNotFoundException AppLovin");
            mLog.debug_e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean canShow() {
        // False before the first load, while the instance is still null, and whenever MAX has no
        // loaded ad.
        return interstitialAd!= null && interstitialAd.isReady();
    }

    @Override
    protected void setUpWorker() {
        mLog.debug(TAG, "GNSAdapterGNSAdapterAppLovinFullscreenInterstitialAd version = 4.5.2");

        mLog.debug(TAG, "setup: "+AppLovinSdk.VERSION_CODE);

        zoneId = mOptions.getString(EXTERNAL_LINK_ID_COLUMN_NAME);
        mLog.debug(TAG, "setUp Applovin zone Id: " + zoneId);

        if(!sdkInitialized) {
            // sdkInitialized is set only in the initialization callback, so a second setUpWorker
            // before that callback fires starts initialization again.
            AppLovinSdk.getInstance(mActivity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(mActivity, configuration-> onSdkInitialized(configuration));
        } else {
            loadInterstitial();
        }

        // The version is saved right after init or load is started, without waiting for either to
        // finish.
        saveAdapterVersion(ADAPTER_VERSION);
    }

    @Override
    public String getAdnetworkName() {
        return AD_NAME;
    }

    /**
     * 広告を表示します。
     */
    @Override
    public void show() {
        if(canShow()) {
            interstitialAd.showAd();
        }
    }


    private void loadInterstitial() {
        // Every load, including each retry, destroys the previous MaxInterstitialAd and
        // replaces it with a new one.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new MaxInterstitialAd(zoneId, mActivity);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    private void onSdkInitialized(final AppLovinSdkConfiguration sdkConfig) {
        sdkInitialized = true;
        loadInterstitial();
    }

    /**
     * このアダプター広告の状態を返します。
     */
    @Override
    public GNSAdapteeStatus getStatus() {
        // mStatus is only raised to EXISTS here; when no ad is ready the stored status is returned
        // unchanged.
        if (canShow()) {
            mStatus = GNSAdapteeStatus.EXISTS;
        }
        return mStatus;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        retryCount = 0;
        adapterDidReceiveAd(this, null);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // Example: failures 1 through 5 raise retryCount to 5 and each schedules a reload; the
        // sixth failure finds 5 >= 5 and reports 80011, giving six load attempts in all.
        if ( retryCount >= maxRetries ){
            didFailToLoadAdwithError(new GNSException(AD_NAME, 80011, null, mAsid));
            return;
        } else {
            retryCount++;
        }

        // The reload is posted to the current thread's Looper, so it runs after this callback
        // returns rather than inside it.
        new Handler().post(new Runnable() {
            public void run() {
                loadInterstitial();
            }
        });
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        adapterDidShownAd(this, null);
        // The shown event is reported before the impression request.
        requestImp();
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        adapterDidCloseAd(this, null);
        mediatorResume();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // A display failure is reported through the load-failure path with code 10511. After
        // show() the mediator drops load failures, so close is also reported to end the show.
        didFailToLoadAdwithError(new GNSException(AD_NAME, 10511, null, mAsid));
        adapterDidCloseAd(this, null);
        mediatorResume();
    }
}

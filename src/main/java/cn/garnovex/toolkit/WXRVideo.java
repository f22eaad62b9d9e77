/*
 * Serves rewarded ads to mediation through the adapter interface. initialize checks for an
 * Activity context and for rewarded ad units. loadRewardedAd creates a rewarded ad from the
 * "parameter" server value and loads it; on success, the load callback passes this adapter to the
 * mediation layer, which returns the callback object used for later events. showAd displays the ad
 * from an Activity, and the show callback forwards open, close, reward and failure events to that
 * stored object. The fields link these steps, so a successful load must come before any show.
 */
package cn.garnovex.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class WXRVideo extends Adapter implements MediationRewardedAd {

    /**
     * Key under which both initialize and loadRewardedAd look up the ad unit in the server
     * parameters bundle.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";

    private RewardedAd rewardedAd;

    private InitializationCompleteCallback initializationCallback;

    /**
     * Set by loadRewardedAd and used by the load callback to report success or failure; each new
     * load replaces it.
     */
    private MediationAdLoadCallback mediationAdLoadCallback;

    /**
     * Null until a load succeeds; the show callbacks dereference it, so they depend on onSuccess
     * having run first.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;

    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = "1.1.60";
        // The dot is escaped because split takes a regex; "1.1.60" splits into three parts, giving
        // major 1, minor 1 and micro 60.
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);

            return new VersionInfo(major, minor, micro);
        }

        // If for some reason the SDK version could not be determined, return 0.0.0.
        return new VersionInfo(0, 0, 0);
    }

    @Override
    public VersionInfo getVersionInfo() {
        String versionString = "1.1.60";
        String[] splits = versionString.split("\\.");

        if (splits.length >= 4) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]) * 100 + Integer.parseInt(splits[3]);

            return new VersionInfo(major, minor, micro);
        }

        // If for some reason the version could not be determined, return 0.0.0.
        return new VersionInfo(0, 0, 0);
    }
    @Override
    public void initialize(
            Context context,
            InitializationCompleteCallback initializationCompleteCallback,
            List<MediationConfiguration> mediationConfigurations) {
        // A non-Activity context fails at once and returns before any configuration is read or the
        // callback is stored.
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        List<String> configuredAdUnits = new ArrayList<>();

        // Collect the ad units configured for rewarded ads.
        for (MediationConfiguration mediationConfiguration : mediationConfigurations) {

            // Only rewarded-format configurations are collected. A configuration without the key
            // adds a null entry, since getString returns null, and that entry still counts as
            // configured.
            if (mediationConfiguration.getFormat() == AdFormat.REWARDED) {
                Bundle serverParameters = mediationConfiguration.getServerParameters();
                String adUnit = serverParameters.getString(SAMPLE_AD_UNIT_KEY);
                configuredAdUnits.add(adUnit);
            }
        }

        // No ad units were configured, so report an error.
        if (configuredAdUnits.isEmpty()) {
            // The success call below uses the same emptiness test, so exactly one of failure or
            // success is reported on this path.
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
        }

        this.initializationCallback = initializationCompleteCallback;
        if (!configuredAdUnits.isEmpty()) {
            initializationCompleteCallback.onInitializationSucceeded();
        }
    }

    // 加载视频
    @Override
    public void loadRewardedAd(
            MediationRewardedAdConfiguration adConfiguration,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        this.mediationAdLoadCallback = callback;

        Bundle serverParameters = adConfiguration.getServerParameters();
        // 广告代码位
        String adUnit = serverParameters.getString(SAMPLE_AD_UNIT_KEY);
        Context context = adConfiguration.getContext();
        // The context comes from the ad configuration, not from initialize; a null ad unit from a
        // missing key is passed along as is.
        rewardedAd = new RewardedAd(context, adUnit);
        AdRequest request = new AdRequest.Builder().build();
        // Results arrive on adLoadCallback, which reads mediationAdLoadCallback, so that field is
        // assigned at the top of this method first.
        rewardedAd.loadAd(request, adLoadCallback);
        Log.e("Hello CustomRewarded","loadAd rewarded adUnit:"+adUnit+"context = " + context);
    }

    public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Success is reported only when isLoaded confirms it; otherwise neither onSuccess nor
            // onFailure is called.
            if (rewardedAd.isLoaded()) {
                Log.e("Hello CustomRewarded","onRewardedAdLoaded");
                // onSuccess returns the callback used for show events; the cast matches the
                // generic type declared on loadRewardedAd.
                mediationRewardedAdCallback = (MediationRewardedAdCallback) mediationAdLoadCallback.onSuccess(WXRVideo.this);
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError adError) {
            Log.e("Hello CustomRewarded","On Rewarded Video Ad Failed To Load:"+adError);
            mediationAdLoadCallback.onFailure(adError);
        }
    };

    // 展示视频
    @Override
    public void showAd(Context context) {
        // Does nothing when no ad has loaded. Callers must pass an Activity, because the context
        // is cast to one for show.
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            Log.e("Hello CustomRewarded", "show Rewarded ");
            rewardedAd.show((Activity) context, rewardedAdCallback);
        }
    }

    // 回调监听器
    public RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            Log.e("Hello CustomRewarded","On Rewarded Video Ad Opened");
            // Opening also signals the video start, so the mediation layer sees open first and
            // then start.
            mediationRewardedAdCallback.onAdOpened();
            mediationRewardedAdCallback.onVideoStart();
        }

        @Override
        public void onRewardedAdClosed() {
            Log.e("Hello CustomRewarded","On Rewarded Video Ad Closed");
            mediationRewardedAdCallback.onAdClosed();

        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            Log.e("Hello CustomRewarded","onUserEarnedReward ");
            // Earning the reward also marks the video complete, and completion is reported before
            // the reward itself.
            mediationRewardedAdCallback.onVideoComplete();
            mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            Log.e("Hello CustomRewarded","On Rewarded Video Ad Failed To Show");
            mediationRewardedAdCallback.onAdFailedToShow(adError);
        }
    };

}

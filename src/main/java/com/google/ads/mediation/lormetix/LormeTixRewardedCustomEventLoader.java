/*
 * Bridges a LormeTix rewarded ad to the GMA mediation SDK. The constructor resolves the ad unit
 * ID, and loadAd() creates the LormeTix ad with this object as listener. A successful load returns
 * the GMA lifecycle callback through onSuccess(); click, dismiss, impression, show-failure and
 * reward events are forwarded to it. A load failure goes to the load callback. showAd() plays the
 * ad only if a valid instance exists and otherwise reports it unavailable.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.rewarded.RewardItem;
import com.lormetix.adn.ads.rewarded.RewardedAd;
import com.lormetix.adn.ads.rewarded.RewardedAdListener;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * LormeTix 激励视频广告的自定义事件加载器。
 *
 * <p>实现 {@link MediationRewardedAd} 和 {@link RewardedAdListener}。</p>
 */
public class LormeTixRewardedCustomEventLoader implements MediationRewardedAd, RewardedAdListener {

    /** GMA SDK 提供的广告配置。 */
    private final MediationRewardedAdConfiguration adConfiguration;
    
    /** GMA SDK 提供的激励广告加载回调。 */
    private final MediationAdLoadCallback loadCallback;
    
    /** GMA SDK 提供的激励广告生命周期回调。 */
    private MediationRewardedAdCallback adCallback;
    
    /** LormeTix 激励广告实例。 */
    private RewardedAd rewardedAd;
    
    /** LormeTix 广告位 ID。 */
    private final String adUnitId;

    /**
     * 构造函数。
     *
     * @param adConfiguration 激励广告配置。
     * @param loadCallback 广告加载的回调。
     */
    public LormeTixRewardedCustomEventLoader(
            @NonNull MediationRewardedAdConfiguration adConfiguration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
        this.adUnitId = LormeTixCustomEvent.parseAdUnitId(adConfiguration);
    }

    /**
     * 发送激励广告请求。
     */
    public void loadAd() {
        Log.i("RewardedCustomEvent", "Loading rewarded ad");
        
        // With no ad unit ID no LormeTix ad is created, so rewardedAd stays null and showAd()
        // later reports the ad unavailable.
        if (adUnitId == null) {
            loadCallback.onFailure(LormeTixCustomEventError.createCustomEventNoAdIdError());
            return;
        }
        Log.d("RewardedCustomEvent", "Ad unit ID: " + adUnitId);

        Context context = adConfiguration.getContext();
        // A new instance replaces any earlier one on each loadAd() call.
        rewardedAd = new RewardedAd(context, adUnitId);
        AdConfig adRequest = LormeTixCustomEvent.buildCommonAdConfig(adConfiguration).build();
        Log.i("RewardedCustomEvent", "Requesting rewarded ad");
        // The result arrives asynchronously at onAdLoaded() or onAdFailed() because this object is
        // registered as the listener.
        rewardedAd.loadAd(adRequest, this);
    }

    // LormeTix RewardedAdListener 实现。

    /** 激励广告被点击。 */
    @Override
    public void onAdClicked(LormeTixAd ad) {
        Log.d("RewardedCustomEvent", "Rewarded ad clicked");
        // adCallback stays null until onAdLoaded(), so events before a successful load are
        // ignored.
        if (adCallback != null) {
            adCallback.reportAdClicked();
        }
    }

    /** 激励广告被关闭。 */
    @Override
    public void onAdDismissed(LormeTixAd ad) {
        Log.d("RewardedCustomEvent", "Rewarded ad dismissed");
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    /** 激励广告加载失败。 */
    @Override
    public void onAdFailed(LormeTixAdError error) {
        // String concatenation prints "null" when error is null; the null value is still passed to
        // createLormeTixSdkError().
        Log.e("RewardedCustomEvent", "Rewarded ad failed to load: " + error);
        // Load failures use loadCallback, since no lifecycle callback exists before onSuccess().
        loadCallback.onFailure(LormeTixCustomEventError.createLormeTixSdkError(error));
    }

    /** 激励广告展示。 */
    @Override
    public void onAdImpression(LormeTixAd ad) {
        Log.d("RewardedCustomEvent", "Rewarded ad impression recorded");
        if (adCallback != null) {
            // Here the opened event is reported before the impression, using the single LormeTix
            // impression event for both.
            adCallback.onAdOpened();
            adCallback.reportAdImpression();
        }
    }

    /** 激励广告加载成功。 */
    @Override
    public void onAdLoaded(LormeTixAd ad) {
        Log.d("RewardedCustomEvent", "Rewarded ad loaded successfully");
        // The callback returned by onSuccess() is cast and stored so that every later event can be
        // forwarded; the cast is needed because loadCallback is declared without type arguments.
        adCallback = (MediationRewardedAdCallback) loadCallback.onSuccess(this);
    }

    /** 激励广告显示失败。 */
    @Override
    public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
        Log.e("RewardedCustomEvent", "Rewarded ad failed to show: " + error);
        if (adCallback != null) {
            // The LormeTix error is wrapped by createLormeTixSdkError() before it reaches GMA.
            adCallback.onAdFailedToShow(LormeTixCustomEventError.createLormeTixSdkError(error));
        }
    }

    /** 用户获得奖励。 */
    @Override
    public void onUserEarnedReward(LormeTixAd ad, RewardItem rewardItem) {
        Log.d("RewardedCustomEvent", "User earned reward");
        // Only the event is forwarded; the LormeTix RewardItem is not passed on to GMA.
        if (adCallback != null) {
            adCallback.onUserEarnedReward();
        }
    }

    // GMA SDK MediationRewardedAd 实现。
    
    /**
     * 展示激励视频广告。
     *
     * @param context 展示激励广告的 Context。
     */
    @Override
    public void showAd(@NonNull Context context) {
        Log.d("RewardedCustomEvent", "Showing rewarded ad");
        // Showing requires that loadAd() created an instance and that LormeTix still reports it
        // valid.
        if (rewardedAd != null && rewardedAd.isValid()) {
            rewardedAd.showAd();
        } else {
            if (adCallback != null) {
                // The adapter's not-available error is reported, and only if a lifecycle callback
                // was obtained.
                adCallback.onAdFailedToShow(LormeTixCustomEventError.createCustomEventAdNotAvailableError());
            }
        }
    }
}

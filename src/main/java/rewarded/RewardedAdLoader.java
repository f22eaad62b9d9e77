/*
 * Bridges a GN reward video ad to Google Mobile Ads mediation by relaying GN listener events to
 * the mediation callbacks. The first received ad reports load success and keeps the returned
 * MediationRewardedAdCallback, whose presence then gates each later relay. Failures go to the load
 * callback before that point and count as show failures after it. showAd delegates to the public
 * rewardVideoAd field, which must be set before showAd is called.
 */
package rewarded;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAd;
import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAdListener;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardData;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

/**
 * GN reward video for Google Mobile Ads: relays the GN ad's events to the load and rewarded
 * callbacks; showAd shows the GN ad.
 */
public class RewardedAdLoader implements MediationRewardedAd, GNSRewardVideoAdListener {
    private final String logTag = "GN#: RewardedAdLoader";

    private final MediationRewardedAdConfiguration adConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;
    public GNSRewardVideoAd rewardVideoAd;
    private MediationRewardedAdCallback adCallback;

    public RewardedAdLoader(MediationRewardedAdConfiguration adConfiguration,
                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = callback;
    }

    @Override
    public void showAd(Context context) {
        Log.i(logTag, "showAd");
        rewardVideoAd.show();
    }

    @Override
    public void rewardVideoAdDidReceiveAd(String adNetworkTag) {
        Log.i(logTag, "received from " + adNetworkTag);
        // Only the first received ad calls onSuccess; a later receive keeps the existing callback
        // and reports nothing.
        if (adCallback == null) {
            adCallback = loadCallback.onSuccess(this);
        }
    }

    @Override
    public void didFailToLoadWithError(GNSVideoRewardException e) {
        Log.i(logTag, "failed " + e.getCode() + " " + e.getMessage());
        // The GN error code and message are copied into the AdError under the GN SDK's package as
        // domain.
        AdError error = new AdError(e.getCode(), e.getMessage(), "jp.co.privonia.gnadsdk");
        // before a load succeeded it is a load failure, after it a show failure
        if (adCallback == null) {
            loadCallback.onFailure(error);
        } else {
            adCallback.onAdFailedToShow(error);
        }
    }

    @Override
    public void rewardVideoAdDidStartPlaying(GNSVideoRewardData rewardData) {
        if (adCallback != null) {
            adCallback.onAdOpened();
            // Opened, impression and video start are reported in that order each time a play
            // starts.
            adCallback.reportAdImpression();
            adCallback.onVideoStart();
        }
    }

    @Override
    public void rewardVideoAdDidClose(GNSVideoRewardData rewardData) {
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    @Override
    public void didRewardUserWithReward(GNSVideoRewardData rewardData) {
        // A null rewardData logs an empty suffix instead of a type and amount.
        Log.i(logTag, "reward " + (rewardData != null ? rewardData.type + " " + rewardData.amount : ""));
        if (adCallback != null) {
            adCallback.onVideoComplete();
            // The double amount is cast to int, so 2.9 becomes 2 and fractions are dropped.
            adCallback.onUserEarnedReward(new RewardItem(rewardData.type, (int) rewardData.amount));
        }
    }
}

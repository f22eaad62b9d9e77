/*
 * Stand-in for the Privonia native-ad SDK's ad object (the members the reward video reads).
 */
package jp.co.privonia.sdk.ads.nativead;

import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoPlayerView;

public class GNNativeAd {
    public String rewardType = "";
    public double rewardAmount = 0;
    private GNSRewardVideoPlayerView rewardVideoPlayerView;
    private boolean videoContent;
    private boolean rewardVideo;

    public boolean hasVideoContent() {
        return videoContent;
    }

    public boolean isRewardVideo() {
        return rewardVideo;
    }

    public GNSRewardVideoPlayerView getRewardVideoPlayerView() {
        return rewardVideoPlayerView;
    }
}

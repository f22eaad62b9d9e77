package jp.co.privonia.gnadsdk.rewardvideo;

/**
 * Reward a user earns from a video: its type (e.g. "coin") and amount.
 */
public class GNSVideoRewardData {
    public String type;
    public double amount = 0;

    public GNSVideoRewardData(String type) {
        this.type = type;
    }
}

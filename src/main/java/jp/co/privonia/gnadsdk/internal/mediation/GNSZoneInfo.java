package jp.co.privonia.gnadsdk.internal.mediation;

import java.util.ArrayList;

/**
 * Zone information from the ad server: its ad sources in priority order, show cap and reward.
 */
public class GNSZoneInfo {

    public enum ZoneType {
        None,
        RewardVideo,
        FullscreenInterstitial,
    }

    /** 0 when the server knows no such zone */
    public int zoneid = 0;
    public ZoneType zoneType = ZoneType.None;
    public ArrayList<GNSZoneInfoSource> zoneInfoSourceArray = new ArrayList<>();
    /** shows allowed per reset interval, 0 = no cap */
    public int zoneinfoLimit = 0;
    /** reset interval of the show cap in minutes */
    public int zoneinfoReset = 0;
    /** reward type and amount */
    public String type = "";
    public double amount = 0;

    public GNSZoneInfo() {
    }
}

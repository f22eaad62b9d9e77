/*
 * Holds the shared display-limit lottery value and checks whether a zone has reached its display
 * cap. randomRate100 stores each draw, which the zone-info request later reports. checkShowCntOver
 * reads the counter that GNSAdaptee.requestImp increments, using the same key and reset window.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

public class GNSMediationAdTerm {
    private static final String TAG = "Term";

    /**
     * 最後の抽選乱数
     */
    private static int lastRandomRate100 = 0;

    public static int getLastRandomRate100() {
        return lastRandomRate100;
    }

    public static int randomRate100() {
        // Draws an integer from 0 to 99 and keeps it in shared static state.
        lastRandomRate100 = (int) (Math.random() * 100);
        return lastRandomRate100;
    }

    /**
     * 表示回数が上限に達しているかの判定
     */
    static public boolean checkShowCntOver(Context context, GNSZoneInfo zoneInfo) {

        GNAdLogger log = GNAdLogger.getInstance();

        /** 表示回数の保存キー **/
        String sharedPrefKeyPrefix = GNSZoneInfo.ZoneType.RewardVideo == zoneInfo.zoneType ? "video" : zoneInfo.zoneType.toString();
        log.debug(TAG, "View count " + GNSMediationAdStartCnt.getCnt(context, sharedPrefKeyPrefix, (long)zoneInfo.zoneinfoReset * 60 * 1000));
        log.debug(TAG, "View limit count " + zoneInfo.zoneinfoLimit);
        log.debug(TAG, "Reset interval of playback limit (minutes) " + zoneInfo.zoneinfoReset);

        // A limit of 0 means no cap, so the check never blocks.
        if (zoneInfo.zoneinfoLimit == 0) {
            // 再生上限なし
            return false;
        }
        // Over when the count in the current window is at least the limit, e.g. limit 3 and count
        // 3 gives true. The long cast before multiplying keeps large minute values from
        // overflowing int.
        return zoneInfo.zoneinfoLimit <= GNSMediationAdStartCnt.getCnt(context, sharedPrefKeyPrefix, (long)zoneInfo.zoneinfoReset * 60 * 1000);
    }

}

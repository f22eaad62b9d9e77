/*
 * Wraps GNSException for reward video listeners; each constructor passes its ad network name,
 * error code and optional message and ad source id unchanged to the matching superclass
 * constructor.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * GNSException as reported to reward video listeners.
 */
public class GNSVideoRewardException extends GNSException {

    public GNSVideoRewardException(String adnetworkName, int code) {
        super(adnetworkName, code);
    }

    public GNSVideoRewardException(String adnetworkName, int code, String msg) {
        super(adnetworkName, code, msg);
    }

    public GNSVideoRewardException(String adnetworkName, int code, String msg, String adsourceId) {
        super(adnetworkName, code, msg, adsourceId);
    }
}

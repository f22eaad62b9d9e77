package jp.co.privonia.gnadsdk.common;

/**
 * SDK error with a numeric code, the ad network it came from and its ad source id. Code 0 carries
 * a success (network name and asid) through the mediator's notification.
 */
public class GNSException extends Exception {

    private final int mCode;
    private final String mAdnetworkName;
    private final String mAdsourceId;

    public GNSException(int code) {
        this("", code, null, "");
    }

    public GNSException(int code, String msg) {
        this("", code, msg, "");
    }

    public GNSException(String adnetworkName, int code) {
        this(adnetworkName, code, null, "");
    }

    public GNSException(String adnetworkName, int code, String msg) {
        this(adnetworkName, code, msg, "");
    }

    public GNSException(String adnetworkName, int code, String msg, String adsourceId) {
        super(msg != null ? msg : defaultMessage(code));
        mCode = code;
        mAdnetworkName = adnetworkName != null ? adnetworkName : "";
        mAdsourceId = adsourceId != null ? adsourceId : "";
    }

    public int getCode() {
        return mCode;
    }

    public String getAdnetworkName() {
        return mAdnetworkName;
    }

    public String getAdsourceId() {
        return mAdsourceId;
    }

    /**
     * Text for a code raised without a message.
     */
    static String defaultMessage(int code) {
        switch (code) {
            case 0: return "Success.";
            case 1001: return "The Internet connection appears to be offline.";
            case 1011: return "The server returned an HTTP error status.";
            case 1101: return "Zone information could not be acquired after retrying.";
            case 1201: return "Zone information is invalid (zone id 0).";
            case 9001: return "An unexpected error occurred.";
            case 10511: return "No ad is ready to show.";
            case 10521: return "The previous ad is still playing.";
            case 10531: return "The show count reached its limit.";
            case 10541: return "The request was skipped by the show rate.";
            case 20001: case 20011: case 20021: return "The VAST response could not be used.";
            case 21001: case 21011: case 21012: return "The media file could not be loaded.";
            case 30001: return "The app id is empty.";
            case 30002: return "The ad response could not be parsed.";
            case 30003: return "The ad response holds no ads.";
            case 80001: return "The ad network adapter could not be set up.";
            case 80011: return "The ad network failed to load an ad.";
            case 80031: return "The ad network failed to show an ad.";
            case 81001: return "The ad network timed out.";
            case 81011: return "The ad network adapter version is not supported.";
            default: return "Error code " + code + ".";
        }
    }
}

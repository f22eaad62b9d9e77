package jp.co.privonia.gnadsdk.common;

/**
 * Position sent with zone-info requests; "" means no position.
 */
public class GNSLocation {
    public String latitude = "";
    public String longitude = "";
}

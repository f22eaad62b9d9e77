package jp.co.privonia.gnadsdk.banner;

/**
 * Where a banner click opens its link (server "browser_type").
 */
public enum GNBrowserType {
    /** the device's browser app */
    EXTERNAL(1),
    /** inside the banner's own web view */
    INTERNAL(2);

    private final int id;

    GNBrowserType(int id) {
        this.id = id;
    }

    /**
     * Unknown ids open the external browser.
     */
    public static GNBrowserType fromId(int id) {
        for (GNBrowserType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return EXTERNAL;
    }
}

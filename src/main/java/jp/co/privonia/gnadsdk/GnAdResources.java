/*
 * Groups integer resource IDs for the ad SDK in nested classes that cannot be instantiated:
 * attribute IDs, view IDs, a styleable array for the ad view and an XML resource ID. The styleable
 * array repeats the attribute IDs in a fixed order, and the GNAdView_* constants are indices into
 * that array.
 */
package jp.co.privonia.gnadsdk;

/**
 *　広告SDKのXMLリソースキー定義
 */
public final class GnAdResources {
    private GnAdResources() {
    }

    /**
     * IDs of the ad view's XML attributes; the same values appear in styleable.GNAdView.
     */
    public static final class attr {
        public static final int adHeight = 2130968616;
        public static final int adSize = 2130968617;
        public static final int adWidth = 2130968620;
        public static final int autoLoad = 2130968652;
        public static final int customAdNetworkEnabled = 2130968981;
        public static final int touchType = 2130969876;
        public static final int useMediation = 2130969904;
        public static final int zoneId = 2130969935;

        private attr() {
        }
    }

    /**
     * IDs of the tap, tapAndFlick and touchDown entries, the named values of the touch type.
     */
    public static final class id {
        public static final int tap = 2131363046;
        public static final int tapAndFlick = 2131363047;
        public static final int touchDown = 2131363088;

        private id() {
        }
    }

    public static final class styleable {
        /**
         * Each index must match the position of its attribute in GNAdView below: GNAdView[0] is
         * attr.adHeight and GNAdView[7] is attr.zoneId.
         */
        public static final int GNAdView_adHeight = 0;
        public static final int GNAdView_adSize = 1;
        public static final int GNAdView_adWidth = 2;
        public static final int GNAdView_autoLoad = 3;
        public static final int GNAdView_customAdNetworkEnabled = 4;
        public static final int GNAdView_touchType = 5;
        public static final int GNAdView_useMediation = 6;
        public static final int GNAdView_zoneId = 7;
        /**
         * Reordering these elements without renumbering the GNAdView_* indices would pair each
         * attribute with the wrong index.
         */
        public static final int[] GNAdView = {2130968616, 2130968617, 2130968620, 2130968652, 2130968981, 2130969876, 2130969904, 2130969935};

        private styleable() {
        }
    }

    /**
     * ID of the gma_ad_services_config XML resource.
     */
    public static final class xml {
        public static final int gma_ad_services_config = 2132148228;

        private xml() {
        }
    }
}

package jp.co.privonia.gnadsdk.common;

/**
 * Endpoint URLs are built by appending paths to GN_CONST_URL, so changing it moves every ad,
 * reward, native, VAST and mediation endpoint. Both tag markers must keep the prefix
 * "privonia_sdk_tagtype_", because GNBanner looks for that prefix before checking either marker.
 */
public class GNAdConstants {

	/** The Constant COMPATIBILITY_FULLSCREEN_ADAPTER_VERSION. */
	public static final String COMPATIBILITY_FULLSCREEN_ADAPTER_VERSION = "4.5.2";

	/** The Constant COMPATIBILITY_REWARD_ADAPTER_VERSION. */
	public static final String COMPATIBILITY_REWARD_ADAPTER_VERSION = "6.6.2";

	/** The Constant COMPATIBILITY_SDK_VERSION. */
	public static final String COMPATIBILITY_SDK_VERSION = "8.7.4";

    /** The Constant GN_CONST_URL_DEV. */
    public static final String GN_CONST_URL_DEV = "https://staging.example";
    
	/**  The Constant GN_URL. */
	public static final String GN_CONST_URL = "https://adserver.example";
	
	/** The Constant GN_CONST_BASE_URL. */
	public static final String GN_CONST_BASE_URL = GN_CONST_URL + "/yie/ld/ms";

	/** The Constant GN_CONST_BASE_URL_TEST. */
	public static final String GN_CONST_BASE_URL_TEST =  "";
	
	/** The Constant GN_CONST_REWAD_BASE_URL. */
	public static final String GN_CONST_REWAD_BASE_URL = GN_CONST_URL + "/yie/ld/rwd";

    /** The Constant GN_CONST_BASE_URL_NAD. */
	public static final String GN_CONST_BASE_URL_NAD = GN_CONST_URL + "/yie/ld/nad";

	/** The Constant GN_CONST_BASE_URL_VAST. */
	public static final String GN_CONST_BASE_URL_VAST = GN_CONST_URL + "/yie/ld/vst";

	/** The Constant GN_CONST_SDK_MEDIATION_URL. */
	public static final String GN_CONST_SDK_MEDIATION_URL = GN_CONST_URL + "/yie/ld/sm";

	/** The Constant GN_CONST_BASE_URL_NAD_TEST. */
	public static final String GN_CONST_BASE_URL_NAD_TEST = "" ;

	/** The Constant GN_CONST_BASE_URL_VAST_TEST. */
	public static final String GN_CONST_BASE_URL_VAST_TEST = "" ;

    /** The Constant GN_CONST_VERSION. */
    public static final String GN_CONST_VERSION = "8.9.0";
	
	/** The Constant GN_USERAGENT_SUFFIX_FOR_YDN. */
	public static final String USERAGENT_SUFFIX_FOR_YDN = " YJIAdSDK/Privonia";
	
	/** リクエストパラメータにつけるyield値 */
	public static final String GN_CONST_YIELD = "1";

    /** YDN表記 */
    public static final String GN_TAG_TYPE_TEXT_YDN = "privonia_sdk_tagtype_ydn";
    /** ネイティブメディエーション表記 */
    public static final String GN_TAG_TYPE_TEXT_MEDIATION = "privonia_sdk_tagtype_mediation";

    /** タグ種別定数 */
    public static final int GN_TAG_TYPE_ID_NONE = 0;
    /**
     * Stored as GNBanner's tag type when the YDN marker is found. 0 means neither marker matched.
     */
    public static final int GN_TAG_TYPE_ID_YDN = 1;
    /**
     * Tag type for mediation banners, set by extractMediationBanner and whenever the JSON after a
     * mediation marker parses.
     */
    public static final int GN_TAG_TYPE_ID_MEDIATION = 2;
    /**
     * Used as a tag subtype, not a tag type, so it only needs to differ from 0, which means other.
     */
    public static final int GN_TAG_TYPE_ID_MEDIATION_ADMOB = 3;
}

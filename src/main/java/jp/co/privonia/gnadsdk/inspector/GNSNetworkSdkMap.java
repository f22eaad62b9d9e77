package jp.co.privonia.gnadsdk.inspector;

import java.util.HashMap;
import java.util.Map;

/**
 * ネットワーク名 ↔ SDK メイン Java クラス名の対応マップ。
 *
 * adapter クラス名から "GNSAdapter" プレフィックスと面種サフィックスを除去して
 * networkName を導出する（例: "GNSAdapterAdMobBannerAd" → "AdMob"）。
 *
 *   共通プレフィックス: "GNSAdapter"
 *   サフィックス: "BannerAd" (Banner), "RewardVideoAd" (Reward), "FullscreenInterstitialAd" (FSI)
 */
public class GNSNetworkSdkMap {

    // ── アダプタープレフィックス ──
    private static final String ADAPTER_PREFIX = "GNSAdapter";

    // ── 各面種のサフィックス ──
    private static final String BANNER_SUFFIX = "BannerAd";
    private static final String REWARD_SUFFIX = "RewardVideoAd";
    private static final String FULLSCREEN_SUFFIX = "FullscreenInterstitialAd";

    // ── ネットワーク名 → SDK メイン Java クラス名 ──
    private static final Map<String, String> SDK_CLASS_MAP = new HashMap<>();

    // ── ネットワーク名 → 表示名 ──
    private static final Map<String, String> DISPLAY_NAME_MAP = new HashMap<>();

    static {
        // GoogleAdx
        SDK_CLASS_MAP.put("GoogleAdx", "com.google.android.gms.ads.MobileAds");
        DISPLAY_NAME_MAP.put("GoogleAdx", "Google Ad Manager");

        // UnityAds
        SDK_CLASS_MAP.put("UnityAds", "com.unity3d.ads.UnityAds");

        // Vungle
        SDK_CLASS_MAP.put("Vungle", "com.vungle.ads.VungleAds");

        // Maio
        SDK_CLASS_MAP.put("Maio", "jp.maio.sdk.android.v2.request.MaioRequest");

        // AppLovin
        SDK_CLASS_MAP.put("AppLovin", "com.applovin.sdk.AppLovinSdk");

        // Pangle
        SDK_CLASS_MAP.put("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk");

        // InMobi
        SDK_CLASS_MAP.put("InMobi", "com.inmobi.sdk.InMobiSdk");

        // AdColony
        SDK_CLASS_MAP.put("AdColony", "com.adcolony.sdk.AdColony");

        // Tapjoy
        SDK_CLASS_MAP.put("Tapjoy", "com.tapjoy.Tapjoy");

        // Line
        SDK_CLASS_MAP.put("Line", "com.five_corp.ad.FiveAd");

        // Imobile
        SDK_CLASS_MAP.put("Imobile", "jp.co.imobile.sdkads.android.ImobileSdkAd");
    }

    /**
     * adapterClass (FQCN) から networkName を抽出する。
     * 例: "jp.co.privonia.gnsbanneradapter.GNSAdapterAdMobBannerAd" → "AdMob"
     */
    public static String extractNetworkName(String adapterClassFQCN) {
        // Null yields an empty name instead of throwing.
        if (adapterClassFQCN == null) return "";
        String name = adapterClassFQCN;

        // パッケージプレフィックス除去
        if (name.startsWith("jp.co.privonia.gnsbanneradapter.")) {
            // Only the three Privonia adapter packages are stripped; any other package stays in the
            // result, e.g. "com.x.GNSAdapterFooBannerAd" gives "com.x.Foo".
            name = name.substring("jp.co.privonia.gnsbanneradapter.".length());
        } else if (name.startsWith("jp.co.privonia.gnsrewardadapter.")) {
            name = name.substring("jp.co.privonia.gnsrewardadapter.".length());
        } else if (name.startsWith("jp.co.privonia.gnsfullscreeninterstitialadapter.")) {
            name = name.substring("jp.co.privonia.gnsfullscreeninterstitialadapter.".length());
        }

        // replace removes every occurrence anywhere in the name, not only a leading one.
        name = name.replace(ADAPTER_PREFIX, "");

        // サフィックス除去
        name = name.replace(REWARD_SUFFIX, "");
        name = name.replace(FULLSCREEN_SUFFIX, "");
        // Suffixes are likewise removed wherever they occur, e.g.
        // "GNSAdapterUnityAdsRewardVideoAd" gives "UnityAds".
        name = name.replace(BANNER_SUFFIX, "");

        return name;
    }

    /**
     * zoneType から adapter の package パスを返す。
     * Banner=0 → jp.co.privonia.gnsbanneradapter
     * Reward=9 → jp.co.privonia.gnsrewardadapter
     * FSI=10 → jp.co.privonia.gnsfullscreeninterstitialadapter
     */
    public static String getAdapterPackage(int zoneType) {
        if (zoneType == 0) return "jp.co.privonia.gnsbanneradapter";
        if (zoneType == 9) return "jp.co.privonia.gnsrewardadapter";
        if (zoneType == 10) return "jp.co.privonia.gnsfullscreeninterstitialadapter";
        // Any other zoneType yields an empty package, which isAdapterPresent treats as absent.
        return "";
    }

    /**
     * networkName から表示名を取得する。
     * マッピングになければ networkName をそのまま返す。
     */
    public static String getDisplayName(String networkName) {
        if (networkName == null) return "";
        String display = DISPLAY_NAME_MAP.get(networkName);
        // Only GoogleAdx has a display name; every other network is shown under its own key.
        return display != null ? display : networkName;
    }

    /**
     * networkName に対応する SDK メイン Java クラス名を返す。
     * 見つからない場合は null を返す。
     */
    public static String getSdkProbeClass(String networkName) {
        if (networkName == null) return null;
        // Keys are case-sensitive, and a network with no entry here, such as "AdMob", returns
        // null.
        return SDK_CLASS_MAP.get(networkName);
    }

    /**
     * 指定 adapter クラス+zoneType の adapter が存在するかチェックする。
     * Class.forName() で確認する。
     *
     * @param adapterClassName adapter のクラス名（パッケージなし）
     * @param zoneType 0=Banner, 9=Reward, 10=FSI
     * @return adapter クラスが存在すれば true
     */
    public static boolean isAdapterPresent(String adapterClassName, int zoneType) {
        String pkg = getAdapterPackage(zoneType);
        if (pkg.isEmpty()) return false;
        try {
            // Class.forName also initializes the class, so the adapter's static initializers run
            // during this check.
            Class.forName(pkg + "." + adapterClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * SDK が存在するかチェックする。
     *
     * @param networkName ネットワーク名（例: "AdMob"）
     * @return SDK クラスが存在すれば true。マッピングなしの場合は false。
     */
    public static boolean isSdkPresent(String networkName) {
        String sdkClass = getSdkProbeClass(networkName);
        // An unmapped network counts as missing even when its SDK is bundled.
        if (sdkClass == null) return false;
        try {
            Class.forName(sdkClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

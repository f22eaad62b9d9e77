/*
 * Holds static tables of supported adapters, one insertion-ordered map per zone-type group, keyed
 * by network display name and filled once in the static block. Each value gives an adapter class,
 * a display name, labels for the link id and the media id, and a required flag for the media id.
 * getAvailableNetworks picks a map by zone type, getInstalledNetworks keeps only the adapters
 * GNSNetworkSdkMap reports as present, and findByAdapterClass searches all three maps;
 * GNSCustomNetworkEntry.fromJson uses that search to refresh saved display names.
 */
package jp.co.privonia.gnadsdk.inspector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines which parameters each ad network adapter requires.
 */
public class GNSCustomNetworkRegistry {

    // =========================================================================
    // Zone types and their supported adapters
    // =========================================================================
    private static final Map<String, NetworkParamInfo> BANNER_ADAPTERS = new LinkedHashMap<>();
    /**
     * The same key appears in several maps and points to a different adapter class in each, so a
     * key alone does not identify an adapter, whereas every adapter class name occurs exactly once
     * across the three maps; LinkedHashMap keeps put order, so lists come back in the order of the
     * static block.
     */
    private static final Map<String, NetworkParamInfo> REWARD_ADAPTERS = new LinkedHashMap<>();
    private static final Map<String, NetworkParamInfo> FULLSCREEN_ADAPTERS = new LinkedHashMap<>();

    static {
        // ── Banner ──
        BANNER_ADAPTERS.put("Pangle", new NetworkParamInfo(
                "GNSAdapterPangleBannerAd", "Pangle", "App ID", "Placement ID", true));
        BANNER_ADAPTERS.put("Google Ad Manager", new NetworkParamInfo(
                "GNSAdapterGoogleAdxBannerAd", "Google Ad Manager", "Ad Unit ID", "", false));
        // ── RewardedVideo ──
        REWARD_ADAPTERS.put("AppLovin", new NetworkParamInfo(
                "GNSAdapterAppLovinRewardVideoAd", "AppLovin", "Zone ID", "", false));
        REWARD_ADAPTERS.put("UnityAds", new NetworkParamInfo(
                "GNSAdapterUnityAdsRewardVideoAd", "UnityAds", "Game ID", "Ad Unit ID", true));
        REWARD_ADAPTERS.put("Vungle", new NetworkParamInfo(
                "GNSAdapterVungleRewardVideoAd", "Vungle", "App ID", "Placement Ref ID", true));
        REWARD_ADAPTERS.put("Pangle", new NetworkParamInfo(
                "GNSAdapterPangleRewardVideoAd", "Pangle", "App ID", "Placement ID", true));
        REWARD_ADAPTERS.put("InMobi", new NetworkParamInfo(
                "GNSAdapterInMobiRewardVideoAd", "InMobi", "Site ID", "Placement ID", true));
        REWARD_ADAPTERS.put("Line", new NetworkParamInfo(
                "GNSAdapterLineRewardVideoAd", "Line", "App ID", "Slot ID", true));
        REWARD_ADAPTERS.put("Maio", new NetworkParamInfo(
                "GNSAdapterMaioRewardVideoAd", "Maio", "Media ID", "Spot ID", false));
        REWARD_ADAPTERS.put("Tapjoy", new NetworkParamInfo(
                "GNSAdapterTapjoyRewardVideoAd", "Tapjoy", "Placement ID", "SDK Key", true));
        REWARD_ADAPTERS.put("Google Ad Manager", new NetworkParamInfo(
                "GNSAdapterGoogleAdxRewardVideoAd", "Google Ad Manager", "Ad Unit ID", "", false));
        REWARD_ADAPTERS.put("AdColony", new NetworkParamInfo(
                "GNSAdapterAdColonyRewardVideoAd", "AdColony", "App ID", "Zone ID", true));
        // ── FullscreenInterstitial ──
        FULLSCREEN_ADAPTERS.put("AppLovin", new NetworkParamInfo(
                "GNSAdapterAppLovinFullscreenInterstitialAd", "AppLovin", "Zone ID", "", false));
        FULLSCREEN_ADAPTERS.put("UnityAds", new NetworkParamInfo(
                "GNSAdapterUnityAdsFullscreenInterstitialAd", "UnityAds", "Game ID", "Placement ID", true));
        FULLSCREEN_ADAPTERS.put("Vungle", new NetworkParamInfo(
                "GNSAdapterVungleFullscreenInterstitialAd", "Vungle", "App ID", "Placement Ref ID", true));
        FULLSCREEN_ADAPTERS.put("Pangle", new NetworkParamInfo(
                "GNSAdapterPangleFullscreenInterstitialAd", "Pangle", "App ID", "Placement ID", true));
        // Its two labels are in the opposite order from the reward map's entry under the same key,
        // so which value belongs in externalLinkId depends on the zone type.
        FULLSCREEN_ADAPTERS.put("InMobi", new NetworkParamInfo(
                "GNSAdapterInMobiFullscreenInterstitialAd", "InMobi", "Placement ID", "Site ID", true));
        FULLSCREEN_ADAPTERS.put("Line", new NetworkParamInfo(
                "GNSAdapterLineFullscreenInterstitialAd", "Line", "App ID", "Slot ID", true));
        FULLSCREEN_ADAPTERS.put("Google Ad Manager", new NetworkParamInfo(
                "GNSAdapterGoogleAdxFullscreenInterstitialAd", "Google Ad Manager", "Ad Unit ID", "", false));
        FULLSCREEN_ADAPTERS.put("Tapjoy", new NetworkParamInfo(
                "GNSAdapterTapjoyFullscreenInterstitialAd", "Tapjoy", "SDK Key", "Placement ID", true));
        FULLSCREEN_ADAPTERS.put("AdColony", new NetworkParamInfo(
                "GNSAdapterAdColonyFullscreenInterstitialAd", "AdColony", "Zone ID", "App ID", true));
        FULLSCREEN_ADAPTERS.put("Imobile", new NetworkParamInfo(
                "GNSAdapterImobileFullscreenInterstitialAd", "Imobile", "Media ID", "Spot ID", true));
        FULLSCREEN_ADAPTERS.put("Maio", new NetworkParamInfo(
                "GNSAdapterMaioFullscreenInterstitialAd", "Maio", "Media ID", "Spot ID", false));
    }

    // =========================================================================
    // Query methods
    // =========================================================================

    /**
     * Returns the adapters available for a zone type.
     */
    public static List<NetworkParamInfo> getAvailableNetworks(int zoneType) {
        Map<String, NetworkParamInfo> adapters;
        // Zone type 0 selects the 2 banner adapters and 10 the 11 fullscreen ones; 9 and any
        // unlisted value, for example 5, both give the 10 reward adapters.
        if (zoneType == 0) {
            adapters = BANNER_ADAPTERS;
        } else if (zoneType == 10) {
            adapters = FULLSCREEN_ADAPTERS;
        } else if (zoneType == 9) {
            adapters = REWARD_ADAPTERS;
        } else {
            adapters = REWARD_ADAPTERS; // default to reward for other zone types
        }
        // A new list is built on each call, so callers may change it without touching the maps;
        // the NetworkParamInfo objects in it are shared, but all their fields are final.
        List<NetworkParamInfo> list = new ArrayList<>();
        for (NetworkParamInfo info : adapters.values()) {
            list.add(info);
        }
        return list;
    }

    /**
     * Returns only the adapters for this zone type that are present in the app.
     */
    public static List<NetworkParamInfo> getInstalledNetworks(int zoneType) {
        List<NetworkParamInfo> all = getAvailableNetworks(zoneType);
        List<NetworkParamInfo> installed = new ArrayList<>();
        for (NetworkParamInfo info : all) {
            // The zone type is passed on as given, so for an unlisted type the reward adapters are
            // checked against that unlisted type, not against 9.
            if (GNSNetworkSdkMap.isAdapterPresent(info.adapterClassName, zoneType)) {
                installed.add(info);
            }
        }
        return installed;
    }

    /**
     * Returns true if the given adapter class is present for the zone type.
     * Delegates to GNSNetworkSdkMap.
     */
    public static boolean isAdapterInstalled(String adapterClassName, int zoneType) {
        return GNSNetworkSdkMap.isAdapterPresent(adapterClassName, zoneType);
    }

    /**
     * Finds the NetworkParamInfo by adapter class name across all zone types.
     */
    public static NetworkParamInfo findByAdapterClass(String adapterClassName) {
        // Banner is searched first, then reward, then fullscreen; because no class name repeats,
        // the order does not change the result, and an unknown or null name returns null.
        for (NetworkParamInfo info : BANNER_ADAPTERS.values()) {
            if (info.adapterClassName.equals(adapterClassName)) return info;
        }
        for (NetworkParamInfo info : REWARD_ADAPTERS.values()) {
            if (info.adapterClassName.equals(adapterClassName)) return info;
        }
        for (NetworkParamInfo info : FULLSCREEN_ADAPTERS.values()) {
            if (info.adapterClassName.equals(adapterClassName)) return info;
        }
        return null;
    }

    // =========================================================================
    // Inner class
    // =========================================================================

    public static class NetworkParamInfo {
        public final String adapterClassName;
        public final String networkDisplayName;
        public final String externalLinkIdLabel;
        public final String externalLinkMediaIdLabel;
        public final boolean externalLinkMediaIdRequired;

        public NetworkParamInfo(String adapterClassName, String networkDisplayName,
                                String externalLinkIdLabel, String externalLinkMediaIdLabel,
                                boolean externalLinkMediaIdRequired) {
            this.adapterClassName = adapterClassName;
            this.networkDisplayName = networkDisplayName;
            this.externalLinkIdLabel = externalLinkIdLabel;
            this.externalLinkMediaIdLabel = externalLinkMediaIdLabel;
            this.externalLinkMediaIdRequired = externalLinkMediaIdRequired;
        }
    }
}

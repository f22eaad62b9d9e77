package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.privonia.gnadsdk.banner.GNAdSize;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspector;
import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkEntry;
import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkManager;
import jp.co.privonia.gnadsdk.inspector.GNSNetworkSdkMap;
import jp.co.privonia.gnadsdk.inspector.GNSWaterfallEntry;
import jp.co.privonia.gnadsdk.inspector.GNSZoneWaterfallInfo;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBanner;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBannerListener;

/**
 * Bridges SDK internals to GNSAdInspector.
 * Extracts waterfall info from mediators and manages single-source testing.
 */
public class GNSInspectorBridge {

    private static final String TAG = "InspectorBridge";

    /**
     * The timeout messages hardcode "15s", so keep them in step with this value.
     */
    private static final long TEST_TIMEOUT_MS = 15000; // 15 seconds

    /** Single source test configuration */
    private static boolean sSingleSourceTestEnabled = false;
    private static String sSingleSourceAdapterClassName = null;
    private static String sSingleSourceNetworkName = null;
    private static boolean sSingleSourceIsCustom = false;
    private static String sSingleSourceEntryId = null;
    private static String sSingleSourceZoneId = null;

    /** Custom entries converted to GNSZoneInfoSource for injection into zone info */
    private static List<GNSZoneInfoSource> sCustomSources = new ArrayList<>();

    /**
     * Extract waterfall information from a mediator's state.
     *
     * @param mediator The ad mediator instance
     * @return GNSZoneWaterfallInfo; carries a fetch error if zone info is not available
     */
    public static GNSZoneWaterfallInfo extractWaterfallInfo(GNSAdMediator mediator) {
        // A null zone ID becomes "". isSingleSourceTestEnabledForZone treats an empty ID as
        // matching any configured zone.
        String zoneId = mediator.mZoneId != null ? mediator.mZoneId : "";
        GNSZoneWaterfallInfo waterfallInfo = new GNSZoneWaterfallInfo(zoneId);

        // Access internal fields from the concrete mediator type
        GNSZoneInfo zoneInfo = null;
        ArrayList<GNSZoneInfoSource> sourceList = null;
        Map<String, GNSException> failedErrors = null;

        // Only a GNSMediatorAbstract exposes zone info, source list and failures. Any other
        // mediator type leaves them null and gets the fetch-error result.
        if (mediator.mMediator instanceof GNSMediatorAbstract) {
            GNSMediatorAbstract abstractMediator = (GNSMediatorAbstract) mediator.mMediator;
            zoneInfo = abstractMediator.mZoneInfo;
            sourceList = abstractMediator.mSourceList;
            failedErrors = abstractMediator.mFailedErrors;
        }

        // Set zone type from mediator
        waterfallInfo.setZoneType(zoneTypeToInt(mediator.mZoneType));

        // The zone type set just above from the mediator survives on this error path. On success
        // it is replaced by the type from the fetched zone info.
        if (zoneInfo == null || zoneInfo.zoneInfoSourceArray == null || zoneInfo.zoneInfoSourceArray.isEmpty()) {
            waterfallInfo.setFetchError("No zone info available. Call loadRequest() first.");
            return waterfallInfo;
        }

        // Successfully fetched zone info
        int effectiveZoneType = zoneTypeToInt(zoneInfo.zoneType);
        waterfallInfo.setZoneType(effectiveZoneType);
        waterfallInfo.setRewardType(zoneInfo.type != null ? zoneInfo.type : "");
        waterfallInfo.setRewardAmount(zoneInfo.amount);
        waterfallInfo.setLimit(zoneInfo.zoneinfoLimit);
        waterfallInfo.setTimeout((int) (GNSAdaptee.TIMEOUT_MS / 1000));
        waterfallInfo.setPreload(GNSPrefUtil.getPreloadFlag(mediator.mActivity,
                zoneInfo.zoneType == GNSZoneInfo.ZoneType.RewardVideo ? "" : zoneInfo.zoneType.toString()));
        waterfallInfo.setFetchSuccess(true);

        LinkedList<GNSAdaptee> playableList = mediator.mPlayableList;
        ArrayList<GNSAdaptee> workerList = mediator.mWorkerList;

        // Build waterfall entries from source array
        ArrayList<GNSZoneInfoSource> zoneInfoSources = zoneInfo.zoneInfoSourceArray;
        boolean singleSourceEnabled = isSingleSourceTestEnabledForZone(zoneId);
        String singleSourceAdapterClass = singleSourceEnabled ? getSingleSourceAdapterClassName() : null;
        boolean singleSourceIsCustom = singleSourceEnabled && isSingleSourceCustom();

        for (int idx = 0; idx < zoneInfoSources.size(); idx++) {
            GNSZoneInfoSource source = zoneInfoSources.get(idx);
            String asid = source.asid;
            // A null adapter class becomes "", so later equals calls and map lookups always
            // receive a string.
            String adapterClassName = source.adapterClassName != null
                    ? source.adapterClassName : "";
            String adNetworkName = GNSNetworkSdkMap.extractNetworkName(adapterClassName);
            String displayName = GNSNetworkSdkMap.getDisplayName(adNetworkName);
            String probeClass = GNSNetworkSdkMap.getSdkProbeClass(adNetworkName);

            // Positions are one-based; for example, the third source becomes entry 3.
            GNSWaterfallEntry entry = new GNSWaterfallEntry(
                    idx + 1,
                    asid,
                    adapterClassName,
                    displayName,
                    probeClass != null ? probeClass : "",
                    source.param != null ? source.param : ""
            );

            // In single-source test mode, mark non-target entries as NOT_TESTED
            if (singleSourceEnabled && (singleSourceIsCustom
                    || singleSourceAdapterClass == null
                    || !singleSourceAdapterClass.equals(adapterClassName))) {
                entry.setStatus(GNSWaterfallEntry.TestStatus.NOT_TESTED);
                waterfallInfo.addEntry(entry);
                continue;
            }

            // Enrich with failure details from mFailedErrors
            if (failedErrors != null && failedErrors.containsKey(asid)) {
                GNSException error = failedErrors.get(asid);
                entry.setStatus(GNSWaterfallEntry.TestStatus.NO_FILL);
                // The message format is "Code:<code> <message>"; for example, code 3 with message
                // "no fill" gives "Code:3 no fill".
                entry.setStatusMessage("Code:" + error.getCode() + " " + error.getMessage());
            } else {
                entry.setStatus(deriveStatus(asid, adapterClassName, adNetworkName,
                        effectiveZoneType, workerList, playableList, sourceList));
            }

            waterfallInfo.addEntry(entry);
        }

        // Determine winner
        String winnerAsid = resolveWinnerAsid(mediator, playableList);
        waterfallInfo.setWinnerAsid(winnerAsid);

        // Set winner network name
        if (winnerAsid != null) {
            for (GNSZoneInfoSource source : zoneInfoSources) {
                if (winnerAsid.equals(source.asid)) {
                    String winnerClass = source.adapterClassName != null ? source.adapterClassName : "";
                    String winnerNetworkName = GNSNetworkSdkMap.extractNetworkName(winnerClass);
                    waterfallInfo.setWinnerNetworkName(GNSNetworkSdkMap.getDisplayName(winnerNetworkName));
                    break;
                }
            }
        }

        return waterfallInfo;
    }

    /**
     * Derive test status for a single waterfall entry from mediator state.
     */
    private static GNSWaterfallEntry.TestStatus deriveStatus(
            String asid,
            String adapterClassName,
            String adNetworkName,
            int mediationType,
            ArrayList<GNSAdaptee> workerList,
            LinkedList<GNSAdaptee> playableList,
            ArrayList<GNSZoneInfoSource> sourceList) {

        // Check if won (in playable list)
        if (playableList != null) {
            for (GNSAdaptee adaptee : playableList) {
                if (asid.equals(adaptee.mAsid)) {
                    return GNSWaterfallEntry.TestStatus.LOADED;
                }
            }
        }

        // Check worker list status
        if (workerList != null) {
            for (GNSAdaptee adaptee : workerList) {
                if (asid.equals(adaptee.mAsid)) {
                    if (adaptee.mStatus == GNSAdaptee.GNSAdapteeStatus.TIMEOUT) {
                        return GNSWaterfallEntry.TestStatus.TIMEOUT;
                    }
                    if (adaptee.mStatus == GNSAdaptee.GNSAdapteeStatus.EXISTS) {
                        return GNSWaterfallEntry.TestStatus.LOADED;
                    }
                    return GNSWaterfallEntry.TestStatus.LOADING;
                }
            }
        }

        // Check if still in source list (never started)
        if (sourceList != null) {
            for (GNSZoneInfoSource s : sourceList) {
                if (asid.equals(s.asid)) {
                    return GNSWaterfallEntry.TestStatus.NOT_TESTED;
                }
            }
        }

        // Check adapter availability
        if (!GNSNetworkSdkMap.isAdapterPresent(adapterClassName, mediationType)) {
            return GNSWaterfallEntry.TestStatus.ADAPTER_MISSING;
        }

        // Check SDK availability
        if (!GNSNetworkSdkMap.isSdkPresent(adNetworkName)) {
            return GNSWaterfallEntry.TestStatus.SDK_MISSING;
        }

        return GNSWaterfallEntry.TestStatus.NO_FILL;
    }

    /**
     * Resolve the winner ASID from the mediator's availability state.
     * When mNotifiedAsid does not match a playable entry, compares response
     * asid order against the playable list.
     */
    private static String resolveWinnerAsid(
            GNSAdMediator mediator,
            LinkedList<GNSAdaptee> playableList) {

        // An empty or null playable list means no winner.
        if (playableList == null || playableList.isEmpty()) {
            return null;
        }

        // Prefer the notified asid if it is playable
        if (mediator.mNotifiedAsid != null) {
            for (GNSAdaptee adaptee : playableList) {
                if (mediator.mNotifiedAsid.equals(adaptee.mAsid)) {
                    return mediator.mNotifiedAsid;
                }
            }
        }

        // Otherwise use priority order:
        // the first asid from the response that is also in the playable list wins.
        if (mediator.responseZoneInfo != null
                && mediator.responseZoneInfo.zoneInfoSourceArray != null) {
            for (GNSZoneInfoSource source : mediator.responseZoneInfo.zoneInfoSourceArray) {
                for (GNSAdaptee adaptee : playableList) {
                    if (source.asid.equals(adaptee.mAsid)) {
                        return source.asid;
                    }
                }
            }
        }

        // Fallback: first playable that is a custom entry
        for (GNSAdaptee adaptee : playableList) {
            if (adaptee.mAsid != null && adaptee.mAsid.startsWith("custom_")) {
                return adaptee.mAsid;
            }
        }

        return null;
    }

    // =========================================================================
    // Custom entry / source management
    // =========================================================================

    /**
     * Set custom entries to inject into zone info sources.
     */
    public static void setCustomSources(List<GNSCustomNetworkEntry> entries) {
        // This replaces the cache rather than appending. entries must be non-null.
        sCustomSources.clear();
        for (GNSCustomNetworkEntry entry : entries) {
            sCustomSources.add(buildCustomSource(entry));
        }
    }

    /**
     * Get a copy of the custom sources.
     */
    public static List<GNSZoneInfoSource> getCustomSources() {
        // The list is new, but its elements are the cached source objects themselves.
        return new ArrayList<>(sCustomSources);
    }

    /**
     * Clear all custom sources.
     */
    public static void clearCustomSources() {
        sCustomSources.clear();
    }

    /**
     * Get custom sources for injection into zone info.
     * Loads saved entries for the given zone, caching the built sources in sCustomSources,
     * and falls back to the previously set sources when none are saved.
     * Returns empty list if custom ad networks are disabled.
     */
    public static List<GNSZoneInfoSource> getCustomSources(Context context, String zoneId) {
        // Check custom ad network enabled flag
        if (!GNSAdInspector.isCustomAdNetworkEnabled()) {
            // Neither the cache nor saved entries are touched while custom networks are disabled.
            return new ArrayList<>();
        }

        // Try loading saved entries for this zone
        List<GNSCustomNetworkEntry> entries =
                GNSCustomNetworkManager.loadEntriesForZone(context, zoneId);
        // A non-empty saved list replaces the cached sources as a side effect. Callers get a fresh
        // list, but it holds the same source objects as the cache.
        if (!entries.isEmpty()) {
            // Cache built sources in sCustomSources
            sCustomSources.clear();
            List<GNSZoneInfoSource> sources = new ArrayList<>();
            for (GNSCustomNetworkEntry entry : entries) {
                GNSZoneInfoSource source = buildCustomSource(entry);
                sCustomSources.add(source);
                sources.add(source);
            }
            return sources;
        }

        // Fall back to statically-set sources
        if (!sCustomSources.isEmpty()) {
            return new ArrayList<>(sCustomSources);
        }
        return new ArrayList<>();
    }

    /**
     * Build a GNSZoneInfoSource from a GNSCustomNetworkEntry.
     */
    public static GNSZoneInfoSource buildCustomSource(GNSCustomNetworkEntry entry) {
        GNSZoneInfoSource source = new GNSZoneInfoSource();
        source.asid = entry.getId();
        source.adapterClassName = entry.getAdapterClassName();
        source.adnetworkName = entry.getNetworkDisplayName();
        source.param = entry.toParameterJson();
        source.zoneType = intToZoneType(entry.getZoneType());
        // An empty list, rather than null, is given to code that reads impUrls from this source.
        source.impUrls = new ArrayList<>();
        return source;
    }

    /**
     * Set single-source test configuration.
     */
    public static void setSingleSourceTest(boolean enabled, String adapterClassName,
                                            String networkName, boolean isCustom,
                                            String entryId, String zoneId) {
        sSingleSourceTestEnabled = enabled;
        sSingleSourceAdapterClassName = adapterClassName;
        sSingleSourceNetworkName = networkName;
        sSingleSourceIsCustom = isCustom;
        sSingleSourceEntryId = entryId;
        sSingleSourceZoneId = zoneId;
    }

    /**
     * Clear single-source test configuration.
     */
    public static void clearSingleSourceTest() {
        sSingleSourceTestEnabled = false;
        sSingleSourceAdapterClassName = null;
        sSingleSourceNetworkName = null;
        sSingleSourceIsCustom = false;
        sSingleSourceEntryId = null;
        sSingleSourceZoneId = null;
    }

    public static boolean isSingleSourceTestEnabled() {
        return sSingleSourceTestEnabled;
    }

    /**
     * Check if single-source test is enabled and matches the given zone.
     * If the test was configured for a specific zone, only that zone should use it.
     */
    public static boolean isSingleSourceTestEnabledForZone(String zoneId) {
        if (!sSingleSourceTestEnabled) return false;
        // If test was configured for a specific zone, only match that zone
        if (sSingleSourceZoneId != null && sSingleSourceZoneId.length() > 0
                && zoneId != null && zoneId.length() > 0) {
            return sSingleSourceZoneId.equals(zoneId);
        }
        // If no zone was specified, match all zones
        return true;
    }

    public static String getSingleSourceAdapterClassName() {
        return sSingleSourceAdapterClassName;
    }

    public static String getSingleSourceNetworkName() {
        return sSingleSourceNetworkName;
    }

    public static boolean isSingleSourceCustom() {
        return sSingleSourceIsCustom;
    }

    public static String getSingleSourceEntryId() {
        return sSingleSourceEntryId;
    }

    public static String getSingleSourceZoneId() {
        return sSingleSourceZoneId;
    }

    /**
     * Convert zone type int to ZoneType enum.
     */
    private static GNSZoneInfo.ZoneType intToZoneType(int zoneType) {
        // This is the inverse of zoneTypeToInt for 9 and 10. Any other value, including banner 0,
        // maps to None, and None maps back to 0.
        switch (zoneType) {
            case 9:
                return GNSZoneInfo.ZoneType.RewardVideo;
            case 10:
                return GNSZoneInfo.ZoneType.FullscreenInterstitial;
            default:
                return GNSZoneInfo.ZoneType.None;
        }
    }

    // =========================================================================
    // Individual custom entry test
    // =========================================================================

    /** In-memory results for banner custom entry tests (keyed by entry ID). */
    private static final Map<String, BannerCustomResult> sBannerCustomResults = new HashMap<>();

    /**
     * Result of a banner custom entry test.
     */
    public static class BannerCustomResult {
        public final GNSWaterfallEntry.TestStatus status;
        public final String message;
        public final boolean isWinner;

        public BannerCustomResult(GNSWaterfallEntry.TestStatus status, String message, boolean isWinner) {
            this.status = status;
            this.message = message;
            this.isWinner = isWinner;
        }
    }

    /**
     * Callback for individual custom entry test results.
     */
    public interface CustomTestCallback {
        void onTestResult(String entryId, GNSWaterfallEntry.TestStatus status, String message);
    }

    /**
     * Test a custom network entry by instantiating its adapter and attempting to load.
     * Load outcomes and the timeout are reported on the main thread.
     *
     * @param activity  current activity context
     * @param zoneId    current zone ID
     * @param mediator  current mediator, may be null
     * @param entry     custom entry to test
     * @param callback  result callback
     */
    public static void testCustomEntry(Activity activity, String zoneId,
                                        Object mediator, GNSCustomNetworkEntry entry,
                                        final CustomTestCallback callback) {
        final GNAdLogger logger = GNAdLogger.getInstance();
        final String entryId = entry.getId();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final GNSAdMediator gnsMediator = (mediator instanceof GNSAdMediator)
                ? (GNSAdMediator) mediator : null;

        // Check adapter availability first
        if (!GNSNetworkSdkMap.isAdapterPresent(entry.getAdapterClassName(), entry.getZoneType())) {
            callback.onTestResult(entryId, GNSWaterfallEntry.TestStatus.ADAPTER_MISSING,
                    "Adapter class not found: " + entry.getAdapterClassName());
            return;
        }

        // Check SDK availability
        String networkName = GNSNetworkSdkMap.extractNetworkName(entry.getAdapterClassName());
        if (!GNSNetworkSdkMap.isSdkPresent(networkName)) {
            callback.onTestResult(entryId, GNSWaterfallEntry.TestStatus.SDK_MISSING,
                    "SDK not found for " + entry.getNetworkDisplayName());
            return;
        }

        // Banner custom entries (zone type 0) are tested with GNAdCustomEventBanner
        if (entry.getZoneType() == 0) {
            testBannerCustomEntry(activity, entry, callback, mainHandler, logger);
            return;
        }

        try {
            // Build zone info source from entry
            final GNSZoneInfoSource source = buildCustomSource(entry);

            // Instantiate the adaptee worker
            final GNSAdaptee worker = GNSAdaptee.createWorker(source);
            if (worker == null) {
                callback.onTestResult(entryId, GNSWaterfallEntry.TestStatus.ADAPTER_MISSING,
                        "Failed to instantiate adapter");
                return;
            }

            if (!worker.isEnable()) {
                callback.onTestResult(entryId, GNSWaterfallEntry.TestStatus.SDK_MISSING,
                        "Adapter is not enabled");
                return;
            }

            // Create minimal zone info
            final GNSZoneInfo zoneInfo = new GNSZoneInfo();
            // Reward type and amount are borrowed from the current mediator's zone info when
            // available. Otherwise they stay "" and 0.
            zoneInfo.zoneType = source.zoneType;
            zoneInfo.type = "";
            zoneInfo.amount = 0;
            if (gnsMediator != null && gnsMediator.mMediator instanceof GNSMediatorAbstract) {
                GNSMediatorAbstract mediatorAbstract = (GNSMediatorAbstract) gnsMediator.mMediator;
                if (mediatorAbstract.mZoneInfo != null) {
                    zoneInfo.type = mediatorAbstract.mZoneInfo.type;
                    zoneInfo.amount = mediatorAbstract.mZoneInfo.amount;
                }
            }

            // A one-element array lets the anonymous listener and the timeout share a mutable
            // flag. Whichever of load, failure or timeout runs first claims the result, and the
            // later ones return without reporting. This gives one callback and one destroy per
            // test.
            final boolean[] completed = {false};

            // Set up the listener
            GNSAdaptee.GNSAdapteeListener listener = new GNSAdaptee.GNSAdapteeListener() {
                @Override
                public void adapterDidReceiveAd(GNSAdaptee adaptee, Object ad) {
                    if (completed[0]) return;
                    completed[0] = true;
                    logger.i(TAG, "Custom network test LOADED: " + entry.getNetworkDisplayName());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTestResult(entryId,
                                    GNSWaterfallEntry.TestStatus.LOADED,
                                    "Ad loaded successfully");
                            worker.destroy();
                        }
                    });
                }

                @Override
                public void didFailToLoadAdwithError(GNSException error) {
                    if (completed[0]) return;
                    completed[0] = true;
                    logger.i(TAG, "Custom network test FAILED: "
                            + entry.getNetworkDisplayName() + " - " + error.getMessage());
                    final GNSException capturedError = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only error code 81001 is reported as TIMEOUT. Every other failure
                            // code becomes NO_FILL with the code and message attached.
                            if (capturedError.getCode() == 81001) {
                                callback.onTestResult(entryId,
                                        GNSWaterfallEntry.TestStatus.TIMEOUT,
                                        "Adapter timeout");
                            } else {
                                callback.onTestResult(entryId,
                                        GNSWaterfallEntry.TestStatus.NO_FILL,
                                        "Code:" + capturedError.getCode() + " "
                                                + capturedError.getMessage());
                            }
                            worker.destroy();
                        }
                    });
                }

                @Override
                public void adapterDidShownAd(GNSAdaptee adaptee, Object ad) {
                    // Not relevant for testing
                }

                @Override
                public void adapterDidCloseAd(GNSAdaptee adaptee, Object ad) {
                    // Not relevant for testing
                }
            };

            // The listener is attached before setUp and start, so callbacks raised during start
            // are not lost.
            worker.setAdapterWorkerListener(listener);
            worker.setUp(activity, zoneId, zoneInfo, source, "", gnsMediator);
            worker.start();
            worker.resume(activity);

            // Timeout handler
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!completed[0]) {
                        completed[0] = true;
                        callback.onTestResult(entryId,
                                GNSWaterfallEntry.TestStatus.TIMEOUT,
                                "Test timed out after 15s");
                        worker.destroy();
                    }
                }
            }, TEST_TIMEOUT_MS);

            logger.i(TAG, "Testing custom network: " + entry.getNetworkDisplayName());

        } catch (Exception e) {
            logger.e(TAG, "Test error: " + e.getMessage());
            callback.onTestResult(entryId,
                    GNSWaterfallEntry.TestStatus.ERROR,
                    "Test error: " + e.getMessage());
        }
    }

    /**
     * Test a banner custom entry using GNAdCustomEventBanner adapter pattern.
     * Loads the adapter class, instantiates it, and calls requestBannerAd() directly.
     */
    private static void testBannerCustomEntry(Activity activity,
                                               GNSCustomNetworkEntry entry,
                                               CustomTestCallback callback,
                                               Handler mainHandler,
                                               GNAdLogger logger) {
        final String entryId = entry.getId();

        try {
            // Load adapter class dynamically
            String packageName = GNSNetworkSdkMap.getAdapterPackage(0);
            String fullClassName = packageName + "." + entry.getAdapterClassName();
            Class<?> adapterClass = Class.forName(fullClassName);
            Object registryInstance = adapterClass.getConstructor().newInstance();

            if (!(registryInstance instanceof GNAdCustomEventBanner)) {
                callback.onTestResult(entryId,
                        GNSWaterfallEntry.TestStatus.ADAPTER_MISSING,
                        "Adapter does not implement GNAdCustomEventBanner");
                return;
            }

            final GNAdCustomEventBanner bannerAdapter =
                    (GNAdCustomEventBanner) registryInstance;
            final boolean[] completed = {false};

            // Set up the listener
            final GNAdCustomEventBannerListener listener = new GNAdCustomEventBannerListener() {
                @Override
                public void onAdLoaded(View view) {
                    if (completed[0]) return;
                    completed[0] = true;
                    logger.i(TAG, "Banner custom test LOADED: "
                            + entry.getNetworkDisplayName());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTestResult(entryId,
                                    GNSWaterfallEntry.TestStatus.LOADED,
                                    "Ad loaded successfully");
                            bannerAdapter.onDestroy();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (completed[0]) return;
                    completed[0] = true;
                    logger.i(TAG, "Banner custom test FAILED: "
                            + entry.getNetworkDisplayName()
                            + " code:" + errorCode);
                    final int capturedCode = errorCode;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every banner failure code is reported as NO_FILL; no code maps to
                            // TIMEOUT here.
                            callback.onTestResult(entryId,
                                    GNSWaterfallEntry.TestStatus.NO_FILL,
                                    "Code:" + capturedCode);
                            bannerAdapter.onDestroy();
                        }
                    });
                }

                @Override
                public void onAdOpened() {}

                @Override
                public void onAdClosed() {}

                @Override
                public void onAdClicked() {}

                @Override
                public void onAdLeftApplication() {}
            };

            // Timeout handler
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!completed[0]) {
                        completed[0] = true;
                        callback.onTestResult(entryId,
                                GNSWaterfallEntry.TestStatus.TIMEOUT,
                                "Test timed out after 15s");
                        bannerAdapter.onDestroy();
                    }
                }
            }, TEST_TIMEOUT_MS);

            logger.i(TAG, "Testing banner custom network: "
                    + entry.getNetworkDisplayName());
            // The test always requests a fixed 320x50 size with an empty Bundle.
            bannerAdapter.requestBannerAd(activity, listener,
                    entry.getExternalLinkId(),
                    entry.getExternalLinkMediaId(),
                    GNAdSize.W320H50,
                    new Bundle());

        } catch (ClassNotFoundException e) {
            callback.onTestResult(entryId,
                    GNSWaterfallEntry.TestStatus.ADAPTER_MISSING,
                    "Adapter class not found: " + entry.getAdapterClassName());
        } catch (Exception e) {
            logger.e(TAG, "Banner test error: " + e.getMessage());
            callback.onTestResult(entryId,
                    GNSWaterfallEntry.TestStatus.ERROR,
                    "Test error: " + e.getMessage());
        }
    }

    /**
     * Save a banner custom test result in memory for waterfall display.
     */
    public static void saveBannerCustomResult(String entryId,
                                               GNSWaterfallEntry.TestStatus status,
                                               String message,
                                               boolean isWinner) {
        // A later result for the same entry ID overwrites the earlier one.
        sBannerCustomResults.put(entryId,
                new BannerCustomResult(status, message, isWinner));
    }

    /**
     * Get the stored banner custom test result for an entry.
     */
    public static BannerCustomResult getBannerCustomResult(String entryId) {
        return sBannerCustomResults.get(entryId);
    }

    /**
     * Clear all stored banner custom test results.
     */
    public static void clearBannerCustomResults() {
        sBannerCustomResults.clear();
    }

    /**
     * Get the real-time load status of a custom entry from the current mediator state.
     *
     * @param mediator The current mediator object (GNSAdMediator instance), may be null
     * @param asid     The custom entry's asid (e.g. "custom_abc123")
     * @return TestStatus reflecting real-time load outcome
     */
    public static GNSWaterfallEntry.TestStatus getCustomEntryLoadStatus(Object mediator, String asid) {
        // A null or foreign mediator object yields NOT_TESTED instead of an exception.
        if (!(mediator instanceof GNSAdMediator)) {
            return GNSWaterfallEntry.TestStatus.NOT_TESTED;
        }
        GNSAdMediator gnsMediator = (GNSAdMediator) mediator;

        // Check playable list (LOADED)
        if (gnsMediator.mPlayableList != null) {
            for (GNSAdaptee adaptee : gnsMediator.mPlayableList) {
                if (asid.equals(adaptee.mAsid)) {
                    return GNSWaterfallEntry.TestStatus.LOADED;
                }
            }
        }

        // Check worker list (LOADING/TIMEOUT)
        if (gnsMediator.mWorkerList != null) {
            for (GNSAdaptee adaptee : gnsMediator.mWorkerList) {
                if (asid.equals(adaptee.mAsid)) {
                    if (adaptee.mStatus == GNSAdaptee.GNSAdapteeStatus.TIMEOUT) {
                        return GNSWaterfallEntry.TestStatus.TIMEOUT;
                    }
                    if (adaptee.mStatus == GNSAdaptee.GNSAdapteeStatus.EXISTS) {
                        return GNSWaterfallEntry.TestStatus.LOADED;
                    }
                    return GNSWaterfallEntry.TestStatus.LOADING;
                }
            }
        }

        // Check failed errors (NO_FILL)
        if (gnsMediator.mMediator instanceof GNSMediatorAbstract) {
            GNSMediatorAbstract abstractMediator = (GNSMediatorAbstract) gnsMediator.mMediator;
            if (abstractMediator.mFailedErrors != null
                    && abstractMediator.mFailedErrors.containsKey(asid)) {
                return GNSWaterfallEntry.TestStatus.NO_FILL;
            }
            // Check if still in source list (not started)
            if (abstractMediator.mSourceList != null) {
                for (GNSZoneInfoSource s : abstractMediator.mSourceList) {
                    if (asid.equals(s.asid)) {
                        return GNSWaterfallEntry.TestStatus.NOT_TESTED;
                    }
                }
            }
        }

        return GNSWaterfallEntry.TestStatus.NOT_TESTED;
    }

    /**
     * Get a detailed status message from the current mediator state for a custom entry.
     *
     * @param mediator The current mediator object (GNSAdMediator instance), may be null
     * @param asid     The custom entry's asid
     * @return detailed status message, or empty string
     */
    public static String getCustomEntryStatusMessage(Object mediator, String asid) {
        if (!(mediator instanceof GNSAdMediator)) {
            return "";
        }
        GNSAdMediator gnsMediator = (GNSAdMediator) mediator;

        // A recorded failure message takes precedence over the loaded message when an asid appears
        // in both.
        if (gnsMediator.mMediator instanceof GNSMediatorAbstract) {
            GNSMediatorAbstract abstractMediator = (GNSMediatorAbstract) gnsMediator.mMediator;
            if (abstractMediator.mFailedErrors != null
                    && abstractMediator.mFailedErrors.containsKey(asid)) {
                GNSException error = abstractMediator.mFailedErrors.get(asid);
                return "Code:" + error.getCode() + " " + error.getMessage();
            }
        }

        if (gnsMediator.mPlayableList != null) {
            for (GNSAdaptee adaptee : gnsMediator.mPlayableList) {
                if (asid.equals(adaptee.mAsid)) {
                    return "Ad loaded successfully";
                }
            }
        }

        return "";
    }

    /**
     * Convert ZoneType enum to int constant.
     */
    private static int zoneTypeToInt(GNSZoneInfo.ZoneType zoneType) {
        // A null or unrecognised type yields 0, the same value used for banner entries.
        if (zoneType == GNSZoneInfo.ZoneType.RewardVideo) {
            return 9;
        }
        if (zoneType == GNSZoneInfo.ZoneType.FullscreenInterstitial) {
            return 10;
        }
        return 0;
    }
}

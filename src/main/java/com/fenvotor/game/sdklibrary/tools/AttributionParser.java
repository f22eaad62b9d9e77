/*
 * Turns raw attribution inputs into normalized values. AppsFlyer conversion data becomes an
 * AppsFlyerAttribution, and an install-referrer string is parsed as a URL query into an
 * AttributionPair of network and campaign. fromAppsFlyer and fromInstallReferrer merge one of
 * those with the other source's result into an AttributionData. That record names which source won
 * and also keeps each source's own network and campaign. Every stored string goes through
 * normalizeValue, so fields are trimmed and never null or blank, with "unknown" standing in for
 * missing input. hasSameReportIdentity compares a saved AttributionData with new values to tell
 * whether anything reported has changed.
 */
package com.fenvotor.game.sdklibrary.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AttributionParser {
    static final String UNKNOWN = "unknown";
    static final String ORGANIC = "Organic";
    static final String NON_ORGANIC = "Non-organic";
    static final String SOURCE_APPSFLYER = "appsflyer";
    static final String SOURCE_INSTALL_REFERRER = "install_referrer";

    private AttributionParser() {

    }

    /**
     * Normalized AppsFlyer result. network and campaign are "Organic" for organic installs and
     * "unknown" when the status is neither recognized value.
     */
    public static final class AppsFlyerAttribution {
        final String afStatus;
        final String network;
        final String campaign;
        final Map<String, Object> conversionData;

        /**
         * conversionData must not be null because it is copied into a new HashMap. The copy keeps
         * later changes to the caller's map out of this object.
         */
        public AppsFlyerAttribution(String afStatus, String network, String campaign, Map<String, Object> conversionData) {
            this.afStatus = normalizeValue(afStatus);
            this.network = normalizeValue(network);
            this.campaign = normalizeValue(campaign);
            this.conversionData = new HashMap<>(conversionData);
        }

        public static AppsFlyerAttribution unknown() {
            return new AppsFlyerAttribution(UNKNOWN, UNKNOWN, UNKNOWN, Collections.emptyMap());
        }
    }

    public static final class AttributionPair {
        final String network;
        final String campaign;

        public AttributionPair(String network, String campaign) {
            this.network = normalizeValue(network);
            this.campaign = normalizeValue(campaign);
        }

        public static AttributionPair unknown() {
            return new AttributionPair(UNKNOWN, UNKNOWN);
        }

        /**
         * False only when the network normalized to "unknown", as it does for a null, blank or
         * unmatched referrer source.
         */
        public boolean hasKnownNetwork() {
            return !UNKNOWN.equals(network);
        }
    }

    /**
     * network and campaign come from the source named in attrSource, while the af* and ref* fields
     * keep each source's own values side by side.
     */
    public static final class AttributionData {
        final String afStatus;
        final String network;
        final String campaign;
        final String attrSource;
        final String afNetwork;
        final String afCampaign;
        final String refNetwork;
        final String refCampaign;
        final Map<String, Object> conversionData;

        public AttributionData(
                String afStatus,
                String network,
                String campaign,
                String attrSource,
                String afNetwork,
                String afCampaign,
                String refNetwork,
                String refCampaign,
                Map<String, Object> conversionData
        ) {
            this.afStatus = normalizeValue(afStatus);
            this.network = normalizeValue(network);
            this.campaign = normalizeValue(campaign);
            this.attrSource = normalizeValue(attrSource);
            this.afNetwork = normalizeValue(afNetwork);
            this.afCampaign = normalizeValue(afCampaign);
            this.refNetwork = normalizeValue(refNetwork);
            this.refCampaign = normalizeValue(refCampaign);
            this.conversionData = new HashMap<>(conversionData);
        }
    }

    /**
     * Snapshot fields are normalized, so the arguments must be normalized too: a null, blank or
     * untrimmed argument never matches. A null snapshot always counts as different.
     */
    public static boolean hasSameReportIdentity(
            AttributionData snapshot,
            String afStatus,
            String network,
            String campaign,
            String attrSource
    ) {
        return snapshot != null
                && snapshot.afStatus.equals(afStatus)
                && snapshot.network.equals(network)
                && snapshot.campaign.equals(campaign)
                && snapshot.attrSource.equals(attrSource);
    }

    /**
     * afData must not be null. A null refData is replaced by an unknown pair, so the ref fields
     * read "unknown".
     */
    public static AttributionData fromAppsFlyer(AppsFlyerAttribution afData, AttributionPair refData) {
        AttributionPair safeRef = refData != null ? refData : AttributionPair.unknown();
        return new AttributionData(
                afData.afStatus,
                afData.network,
                afData.campaign,
                SOURCE_APPSFLYER,
                afData.network,
                afData.campaign,
                safeRef.network,
                safeRef.campaign,
                afData.conversionData
        );
    }

    /**
     * refData must not be null. afStatus is always "unknown" and conversion data is empty here,
     * since a referrer carries neither. AppsFlyer network and campaign are still kept when afData
     * is given.
     */
    public static AttributionData fromInstallReferrer(AttributionPair refData, AppsFlyerAttribution afData) {
        AppsFlyerAttribution safeAf = afData != null ? afData : AppsFlyerAttribution.unknown();
        return new AttributionData(
                UNKNOWN,
                refData.network,
                refData.campaign,
                SOURCE_INSTALL_REFERRER,
                safeAf.network,
                safeAf.campaign,
                refData.network,
                refData.campaign,
                Collections.emptyMap()
        );
    }

    public static AppsFlyerAttribution parseAppsFlyerAttribution(Map<String, Object> rawConversionData) {
        // A null map is treated as empty, so every field then normalizes to "unknown".
        Map<String, Object> conversionData = rawConversionData == null ? Collections.emptyMap() : new HashMap<>(rawConversionData);
        String afStatus = normalizeValue(getMapString(conversionData, "af_status"));
        String network = UNKNOWN;
        String campaign = UNKNOWN;

        // Matching is case-sensitive after trimming, e.g. "organic" in lower case falls through to
        // the unknown branch.
        if (ORGANIC.equals(afStatus)) {
            network = ORGANIC;
            campaign = ORGANIC;
        } else if (NON_ORGANIC.equals(afStatus)) {
            network = normalizeValue(getMapString(conversionData, "media_source"));
            campaign = normalizeValue(getMapString(conversionData, "campaign"));
        }

        return new AppsFlyerAttribution(afStatus, network, campaign, conversionData);
    }

    public static AttributionPair parseReferrerAttribution(String referrer) {
        if (isEmpty(referrer)) {
            return AttributionPair.unknown();
        }

        Map<String, String> queryParams = parseQueryParameters(referrer);
        // Keys are checked in order, so utm_source wins over pid, e.g. "pid=net1&utm_source=net2"
        // gives network "net2". With no match the value is "unknown".
        String network = firstNonEmpty(
                queryParams.get("utm_source"),
                queryParams.get("pid"),
                queryParams.get("media_source"),
                queryParams.get("source")
        );
        String campaign = firstNonEmpty(
                queryParams.get("utm_campaign"),
                queryParams.get("c"),
                queryParams.get("campaign"),
                queryParams.get("af_campaign")
        );

        return new AttributionPair(network, campaign);
    }

    private static String getMapString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    private static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                if (!isEmpty(value)) {
                    return value.trim();
                }
            }
        }
        // Reached for a null array or when every value is null or blank.
        return UNKNOWN;
    }

    private static Map<String, String> parseQueryParameters(String referrer) {
        Map<String, String> queryParams = new HashMap<>();
        // Everything after the first '?' is the query. Without a '?' the whole string counts as
        // the query, so a bare referrer like "utm_source=a&c=b" parses too.
        String queryString = referrer.trim();
        int queryStart = queryString.indexOf('?');
        if (queryStart >= 0) {
            queryString = queryString.substring(queryStart + 1);
        }
        // The fragment is cut only after the '?' split, so a '#' before any '?' does not hide the
        // query.
        int fragmentStart = queryString.indexOf('#');
        if (fragmentStart >= 0) {
            queryString = queryString.substring(0, fragmentStart);
        }
        for (String pair : queryString.split("&")) {
            if (isEmpty(pair)) {
                continue;
            }
            int separator = pair.indexOf('=');
            // A pair with no '=' becomes a key with an empty value.
            String rawKey = separator >= 0 ? pair.substring(0, separator) : pair;
            String rawValue = separator >= 0 ? pair.substring(separator + 1) : "";
            // Keys are lowercased with Locale.US, so "UTM_Source" matches "utm_source" whatever
            // the device locale.
            String key = decodeQueryComponent(rawKey).trim().toLowerCase(Locale.US);
            String value = decodeQueryComponent(rawValue).trim();
            // the first non-empty value of a key wins
            if (!key.isEmpty() && (!queryParams.containsKey(key) || isEmpty(queryParams.get(key)))) {
                // For "c=&c=x&c=y", the empty first value is stored, then replaced by "x", and "y"
                // is ignored.
                queryParams.put(key, value);
            }
        }
        return queryParams;
    }

    private static String decodeQueryComponent(String value) {
        String safeValue = value != null ? value : "";
        try {
            // URLDecoder also turns '+' into a space, e.g. "Spring+Sale%21" becomes "Spring
            // Sale!".
            return URLDecoder.decode(safeValue, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            // Malformed escapes such as "%zz" throw IllegalArgumentException, and the raw
            // undecoded text is kept instead.
            return value != null ? value : "";
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * e.g. "  fb  " becomes "fb", while both null and "   " become "unknown".
     */
    public static String normalizeValue(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? UNKNOWN : trimmed;
    }
}

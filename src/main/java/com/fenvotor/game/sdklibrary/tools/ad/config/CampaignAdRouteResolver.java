/*
 * Picks the ad-list configuration for a campaign from a versioned JSON route list. resolveCampaign
 * normalizes the campaign and country, then parses the routes. It chooses one route either by
 * ranking glob matches or by an explicit debug id. It then turns the route's interstitial,
 * rewarded and banner references into FormatPair objects. Each reference is either inline list
 * text or a key read through ValueProvider, and for the full format the value may be a
 * country-keyed JSON object that selects one list. Secondary references are resolved only when the
 * route's SwitchCondition reports enabled, and config or lookup problems come back as a
 * RouteResult carrying a reason code and no route.
 */
package com.fenvotor.game.sdklibrary.tools.ad.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import com.fenvotor.game.sdklibrary.tools.ad.config.AdConfigSet.AdListFormat;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.SwitchCondition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Campaign route parser and resolver. */
public final class CampaignAdRouteResolver {
    /**
     * Route ids must be 1 to 64 ASCII letters, digits, underscores or hyphens. parseRoute drops
     * any route whose trimmed id fails this test.
     */
    private static final Pattern ROUTE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /**
     * The class holds only static methods, and the private constructor prevents instances.
     */
    private CampaignAdRouteResolver() {
    }

    /**
     * Passes an empty debug id, so the route is chosen by campaign glob matching.
     */
    public static RouteResult resolveCampaign(String campaign, String routeCfg, ValueProvider provider,
                                        String countryCode) {
        return resolveCampaign(campaign, routeCfg, provider, countryCode, "");
    }

    /**
     * Resolve campaign routing from the route JSON. A non-empty debug route id selects that route
     * instead of campaign matching.
     */
    public static RouteResult resolveCampaign(String campaign, String routeCfg, ValueProvider provider,
                                        String countryCode, String debugRouteId) {
        // The campaign is trimmed and lower-cased with the US locale, the same way patterns are,
        // so matching ignores case. The country is trimmed and upper-cased, and "empty" or
        // "unknown" become "".
        String campaignNorm = normalize(campaign);
        String country = normalizeCountryCode(countryCode);
        // The check runs after lower-casing, so "UNKNOWN" also fails here, before any JSON is
        // parsed.
        if (campaignNorm.isEmpty() || "unknown".equals(campaignNorm)) {
            return RouteResult.failure("campaign_unresolved", campaignNorm, country);
        }
        if (isBlank(routeCfg)) {
            return RouteResult.failure("route_config_empty", campaignNorm, country);
        }
        List<CampaignRoute> routes;
        try {
            JSONObject json = new JSONObject(routeCfg);
            // The version must be a JSON number equal to 1, so 1 and 1.0 pass and the string "1"
            // fails.
            if (!hasSupportedVersion(json)) {
                return RouteResult.failure("route_version_unsupported", campaignNorm, country);
            }
            // optJSONArray gives null both when "routes" is missing and when it is not an array.
            JSONArray array = json.optJSONArray("routes");
            if (array == null) {
                return RouteResult.failure("route_list_invalid", campaignNorm, country);
            }
            // Malformed routes are skipped, not reported, so an empty list here ends as
            // route_not_matched.
            routes = parseRoutes(array);
        } catch (JSONException e) {
            return RouteResult.failure("route_json_invalid", campaignNorm, country);
        }
        // The debug id is compared exactly, with no trim or case change, and a debug match carries
        // no pattern.
        RouteMatch match = (debugRouteId != null && !debugRouteId.isEmpty())
                ? findRouteById(debugRouteId, routes)
                : findBestMatch(campaignNorm, routes);
        if (match == null) {
            return RouteResult.failure("route_not_matched", campaignNorm, country);
        }
        CampaignRoute route = match.route;
        // The defaults stay in effect unless the route has a secondary key, a non-blank switch
        // condition key and a provider.
        SwitchCondition flags = SwitchCondition.defaults();
        if (route.hasSecondaryKeys() && !isBlank(route.switchConditionKey) && provider != null) {
            flags = SwitchCondition.parse(provider.getString(route.switchConditionKey.trim()));
        }
        // One flag gates the secondary references of all three formats together.
        boolean useSecondary = flags.isEnabled();
        FormatPair interstitial = resolveFormat(route.interstitialKey, route.interstitialSecondaryKey,
                "interstitialKey", "interstitialSecondaryKey", AdListFormat.FULL, useSecondary,
                provider, country);
        FormatPair rewarded = resolveFormat(route.rewardedKey, route.rewardedSecondaryKey,
                "rewardedKey", "rewardedSecondaryKey", AdListFormat.REWARDED, useSecondary,
                provider, country);
        FormatPair banner = resolveFormat(route.bannerKey, route.bannerSecondaryKey,
                "bannerKey", "bannerSecondaryKey", AdListFormat.BANNER, useSecondary,
                provider, country);
        return RouteResult.selected(new SelectedRoute(route.routeId, interstitial, rewarded, banner, flags),
                campaignNorm, country);
    }

    /**
     * The preferred code wins unless it normalizes to empty. For example, (" unknown ", "de")
     * gives "DE" and (" fr ", "de") gives "FR".
     */
    public static String resolveCountryCode(String preferred, String stableId) {
        String id = normalizeCountryCode(preferred);
        return id.isEmpty() ? normalizeCountryCode(stableId) : id;
    }

    /**
     * The primary reference is always resolved. The secondary is either resolved or only described
     * as disabled, and the JSON field names are stored as each reference's key.
     */
    private static FormatPair resolveFormat(String primaryRaw, String secondaryRaw, String primaryKey,
                                            String secondaryKey, AdListFormat format, boolean useSecondary,
                                            ValueProvider provider, String countryCode) {
        AdReference primary = resolveReference(primaryKey, primaryRaw, format, provider, countryCode);
        AdReference secondary = useSecondary
                ? resolveReference(secondaryKey, secondaryRaw, format, provider, countryCode)
                : disabledReference(secondaryKey, secondaryRaw, countryCode);
        return new FormatPair(primary, secondary);
    }

    /** Resolve one reference to an inline list or a remote config value. */
    private static AdReference resolveReference(String key, String rawValue, AdListFormat format,
                                                ValueProvider provider, String countryCode) {
        // A blank field gives source "none" and a null config, without using the provider.
        if (isBlank(rawValue)) {
            return new AdReference(key, "", "none", "<none>", "empty", null, countryCode, "none",
                    "config_empty");
        }
        String value = rawValue.trim();
        // AdConfigSet.isInline decides whether the value is list text itself. Any other value is
        // treated as a remote config key.
        if (AdConfigSet.isInline(value)) {
            ParseResult parsed = parseReferenceValue(value, format, countryCode);
            return new AdReference(key, value, "inline", "<inline>",
                    parsed.config != null ? "valid" : "invalid", parsed.config, countryCode,
                    parsed.format, parsed.reason);
        }
        // With a null provider every key reads as missing, so the reference gets status "empty".
        String remote = provider == null ? null : provider.getString(value);
        if (isBlank(remote)) {
            return new AdReference(key, value, "remote_config", value, "empty",
                    null, countryCode, "none", "config_empty");
        }
        // The displayValue stays the key, not the fetched content.
        ParseResult parsed = parseReferenceValue(remote, format, countryCode);
        return new AdReference(key, value, "remote_config", value,
                parsed.config != null ? "valid" : "invalid", parsed.config, countryCode,
                parsed.format, parsed.reason);
    }

    private static ParseResult parseReferenceValue(String remote, AdListFormat format,
                                                   String countryCode) {
        String raw = remote == null ? "" : remote.trim();
        // Any text not starting with "{" is parsed as a plain list, and its stage is "ordinary".
        if (!raw.startsWith("{")) {
            AdConfigSet parsed = AdConfigSet.parse(raw, format);
            return new ParseResult(parsed, parsed != null ? "ordinary" : "invalid",
                    parsed != null ? "<none>" : "ad_list_invalid");
        }
        // Country JSON is accepted only for the FULL format, so a rewarded or banner value
        // starting with "{" yields a null config.
        if (format != AdListFormat.FULL) {
            return new ParseResult(null, "invalid", "country_json_unsupported_format");
        }
        return parseCountryConfig(raw, countryCode);
    }

    /**
     * Expects A as an array of country-group strings, B as an array of list strings of the same
     * length, and X as a fallback list string. Each check returns its own reason code.
     */
    private static ParseResult parseCountryConfig(String raw, String countryCode) {
        final JSONObject json;
        try {
            json = new JSONObject(raw);
        } catch (JSONException e) {
            return invalidCountryConfig("country_json_invalid");
        }
        // Checking has and isNull separately from the type checks below lets a missing or null
        // field report a different reason than a wrong type.
        if (!json.has("A") || json.isNull("A")) {
            return invalidCountryConfig("country_json_a_missing");
        }
        if (!json.has("B") || json.isNull("B")) {
            return invalidCountryConfig("country_json_b_missing");
        }
        if (!json.has("X") || json.isNull("X")) {
            return invalidCountryConfig("country_json_x_missing");
        }
        Object aRaw = json.opt("A");
        Object bRaw = json.opt("B");
        Object xRaw = json.opt("X");
        if (!(aRaw instanceof JSONArray)) {
            return invalidCountryConfig("country_json_a_not_array");
        }
        if (!(bRaw instanceof JSONArray)) {
            return invalidCountryConfig("country_json_b_not_array");
        }
        if (!(xRaw instanceof String)) {
            return invalidCountryConfig("country_json_x_not_string");
        }
        JSONArray aArray = (JSONArray) aRaw;
        JSONArray bArray = (JSONArray) bRaw;
        // A and B are paired by index, so entry i in A selects list i in B.
        if (aArray.length() != bArray.length()) {
            return invalidCountryConfig("country_json_size_mismatch");
        }
        int selectedIndex = -1;
        // The loop checks every pair even after a match, so one malformed item anywhere
        // invalidates the whole object.
        for (int i = 0; i < aArray.length(); i++) {
            Object groupRaw = aArray.opt(i);
            if (!(groupRaw instanceof String)) {
                return invalidCountryConfig("country_json_a_item_not_string");
            }
            if (!(bArray.opt(i) instanceof String)) {
                return invalidCountryConfig("country_json_b_item_not_string");
            }
            // A limit of -1 keeps empty pieces, so "US;;CA" gives "US", "", "CA". The empty check
            // below skips the blank piece.
            String[] groups = ((String) groupRaw).split(";", -1);
            if (groups.length == 0) {
                return invalidCountryConfig("country_json_country_group_empty");
            }
            for (String group : groups) {
                String normalizedGroup = normalizeCountryGroupCode(group);
                // The first matching index wins, and an empty country never matches, so X is used.
                // For example, with A=["US;CA","GB"] and country "GB", index 1 is chosen with
                // reason "country_b[1]".
                if (!normalizedGroup.isEmpty() && selectedIndex < 0
                        && !countryCode.isEmpty() && countryCode.equals(normalizedGroup)) {
                    selectedIndex = i;
                }
            }
        }
        // Both casts hold because the loop already confirmed every B item and X are strings.
        String selectedRaw = selectedIndex >= 0 ? (String) bArray.opt(selectedIndex) : (String) xRaw;
        String selectedReason = selectedIndex >= 0 ? "country_b[" + selectedIndex + "]" : "country_x";
        // The format slot carries the selection label, so an empty pick still records whether B[i]
        // or X was chosen.
        if (selectedRaw.trim().isEmpty()) {
            return new ParseResult(null, selectedReason, "country_json_selected_config_empty");
        }
        AdConfigSet parsed = AdConfigSet.parse(selectedRaw, AdListFormat.FULL);
        if (parsed == null) {
            return new ParseResult(null, selectedReason, "country_json_selected_config_invalid");
        }
        return new ParseResult(parsed, selectedReason, "<none>");
    }

    private static ParseResult invalidCountryConfig(String reason) {
        return new ParseResult(null, "invalid", reason);
    }

    /**
     * Describes a secondary reference without calling the provider or parsing, so config is always
     * null and the status is disabled_by_condition.
     */
    private static AdReference disabledReference(String key, String rawValue, String countryCode) {
        if (isBlank(rawValue)) {
            return new AdReference(key, "", "none", "<none>", "empty", null, countryCode, "none",
                    "config_empty");
        }
        String value = rawValue.trim();
        boolean inline = AdConfigSet.isInline(value);
        return new AdReference(key, value, inline ? "inline" : "remote_config",
                inline ? "<inline>" : value, "disabled_by_condition", null, countryCode,
                "disabled", "condition_invalid");
    }

    /**
     * Non-object items and invalid routes are skipped. routeIds.add returns false for a repeated
     * id, so only the first valid route with each id is kept.
     */
    private static List<CampaignRoute> parseRoutes(JSONArray array) {
        List<CampaignRoute> routes = new ArrayList<>();
        Set<String> routeIds = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            CampaignRoute route = parseRoute((JSONObject) item, i);
            if (route != null && routeIds.add(route.routeId)) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * Returns null, dropping the route, if any key field is a non-string, the id is bad, priority
     * is not an integer, patterns are missing, empty, non-string or blank, or all three primary
     * keys are blank. The index counts skipped entries too.
     */
    private static CampaignRoute parseRoute(JSONObject item, int index) {
        if (!hasOnlyStringValues(item, "routeId", "interstitialKey", "interstitialSecondaryKey",
                "rewardedKey", "rewardedSecondaryKey", "bannerKey", "bannerSecondaryKey",
                "switchConditionKey")) {
            return null;
        }
        String routeId = optTrimmed(item, "routeId");
        if (!ROUTE_ID_PATTERN.matcher(routeId).matches()) {
            return null;
        }
        int priority = 0;
        if (item.has("priority")) {
            Object raw = item.opt("priority");
            if (!(raw instanceof Number)) {
                return null;
            }
            // Priority is read as a double, so 5.0 becomes 5, while 5.5 or 3e9 (outside int range)
            // rejects the route.
            double value = ((Number) raw).doubleValue();
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE
                    || value != Math.rint(value)) {
                return null;
            }
            priority = (int) value;
        }
        JSONArray patternsRaw = item.optJSONArray("campaignPatterns");
        if (patternsRaw == null || patternsRaw.length() == 0) {
            return null;
        }
        List<CampaignPattern> patterns = new ArrayList<>();
        for (int i = 0; i < patternsRaw.length(); i++) {
            Object value = patternsRaw.opt(i);
            if (!(value instanceof String)) {
                return null;
            }
            // Patterns are lower-cased like the campaign, so "Summer_*" matches "summer_us".
            String glob = normalize((String) value);
            if (glob.isEmpty()) {
                return null;
            }
            patterns.add(buildPattern(glob, i));
        }
        String interstitial = optTrimmed(item, "interstitialKey");
        String rewarded = optTrimmed(item, "rewardedKey");
        String banner = optTrimmed(item, "bannerKey");
        if (isBlank(interstitial) && isBlank(rewarded) && isBlank(banner)) {
            return null;
        }
        CampaignRoute route = new CampaignRoute();
        route.routeId = routeId;
        route.priority = priority;
        route.index = index;
        route.campaignPatterns = patterns;
        route.interstitialKey = interstitial;
        route.interstitialSecondaryKey = optTrimmed(item, "interstitialSecondaryKey");
        route.rewardedKey = rewarded;
        route.rewardedSecondaryKey = optTrimmed(item, "rewardedSecondaryKey");
        route.bannerKey = banner;
        route.bannerSecondaryKey = optTrimmed(item, "bannerSecondaryKey");
        route.switchConditionKey = optTrimmed(item, "switchConditionKey");
        return route;
    }

    /**
     * Counts every character as either a wildcard or a literal. For example, "summer_*" gives
     * literalCount 7, wildcardCount 1 and literalOnly false.
     */
    private static CampaignPattern buildPattern(String glob, int order) {
        CampaignPattern pattern = new CampaignPattern();
        pattern.glob = glob;
        pattern.order = order;
        for (int i = 0; i < glob.length(); i++) {
            char ch = glob.charAt(i);
            if (ch == '*' || ch == '?') {
                pattern.wildcardCount++;
            } else {
                pattern.literalCount++;
            }
        }
        pattern.literalOnly = pattern.wildcardCount == 0;
        return pattern;
    }

    /**
     * Tries every pattern of every route and keeps the candidate that isBetter ranks highest.
     * Because the comparison is strict, a later candidate replaces the best only if it ranks
     * strictly higher.
     */
    private static RouteMatch findBestMatch(String campaign, List<CampaignRoute> routes) {
        RouteMatch best = null;
        for (CampaignRoute route : routes) {
            for (CampaignPattern pattern : route.campaignPatterns) {
                if (!matchesGlob(campaign, pattern.glob)) {
                    continue;
                }
                RouteMatch candidate = new RouteMatch();
                candidate.route = route;
                candidate.pattern = pattern;
                if (best == null || isBetter(candidate, best)) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Returns the first route with an equal id. parseRoutes already made the ids unique, and the
     * pattern is left null.
     */
    private static RouteMatch findRouteById(String routeId, List<CampaignRoute> routes) {
        Iterator<CampaignRoute> iterator = routes.iterator();
        while (iterator.hasNext()) {
            CampaignRoute route = iterator.next();
            if (routeId.equals(route.routeId)) {
                RouteMatch match = new RouteMatch();
                match.route = route;
                return match;
            }
        }
        return null;
    }

    /**
     * Ranks by higher priority, then literal-only over wildcard, then more literals, then fewer
     * wildcards, then earlier route, then earlier pattern. For "summer_us", "summer_us" beats
     * "summer_*" at equal priority, but "*" at priority 1 beats both.
     */
    private static boolean isBetter(RouteMatch left, RouteMatch right) {
        if (left.route.priority != right.route.priority) {
            return left.route.priority > right.route.priority;
        }
        if (left.pattern.literalOnly != right.pattern.literalOnly) {
            return left.pattern.literalOnly;
        }
        if (left.pattern.literalCount != right.pattern.literalCount) {
            return left.pattern.literalCount > right.pattern.literalCount;
        }
        if (left.pattern.wildcardCount != right.pattern.wildcardCount) {
            return left.pattern.wildcardCount < right.pattern.wildcardCount;
        }
        if (left.route.index != right.route.index) {
            return left.route.index < right.route.index;
        }
        return left.pattern.order < right.pattern.order;
    }

    /** Glob match where '*' matches any run of characters and '?' matches one character. */
    private static boolean matchesGlob(String value, String pattern) {
        // matched[j] is true when the pattern prefix handled so far matches the first j characters
        // of the value. Each pattern character builds a new row, giving time proportional to
        // pattern length times value length.
        boolean[] matched = new boolean[value.length() + 1];
        matched[0] = true;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            boolean[] next = new boolean[value.length() + 1];
            if (ch == '*') {
                // '*' may match nothing, which keeps matched[j], or absorb one more character,
                // which takes next[j-1].
                next[0] = matched[0];
                for (int j = 1; j <= value.length(); j++) {
                    next[j] = matched[j] || next[j - 1];
                }
            } else {
                // A literal or '?' consumes exactly one character, so next[0] stays false.
                for (int j = 1; j <= value.length(); j++) {
                    next[j] = matched[j - 1] && (ch == '?' || ch == value.charAt(j - 1));
                }
            }
            matched = next;
        }
        // The whole value must be consumed. For example, "ab" matches "a?" but not "a".
        return matched[value.length()];
    }

    private static String optTrimmed(JSONObject object, String key) {
        // Missing keys and JSON null both give "". The caller runs hasOnlyStringValues first, so
        // optString is never used to convert a number here.
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /**
     * Absent or null keys pass; only a present value that is not a string fails.
     */
    private static boolean hasOnlyStringValues(JSONObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key) && !(object.opt(key) instanceof String)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasSupportedVersion(JSONObject json) {
        Object raw = json.opt("version");
        return raw instanceof Number && ((Number) raw).doubleValue() == 1.0;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * For example, " us " gives "US", while "Unknown" or "   " gives "".
     */
    private static String normalizeCountryCode(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()
                || "empty".equalsIgnoreCase(trimmed)
                || "unknown".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed.toUpperCase(Locale.US);
    }

    /**
     * Unlike normalizeCountryCode, this does not map "empty" or "unknown". Blank groups are
     * filtered by the caller.
     */
    private static String normalizeCountryGroupCode(String value) {
        return value == null ? "" : value.trim().toUpperCase(java.util.Locale.US);
    }

    /**
     * route is null exactly when failure built the result. campaign and country echo the
     * normalized inputs.
     */
    public static final class RouteResult {
        public final SelectedRoute route;
        public final String reason;
        public final String campaign;
        public final String country;

        private RouteResult(SelectedRoute route, String reason, String campaign, String country) {
            this.route = route;
            this.reason = reason;
            this.campaign = campaign;
            this.country = country;
        }

        public static RouteResult failure(String reason, String campaign, String country) {
            return new RouteResult(null, reason, campaign, country);
        }

        public static RouteResult selected(SelectedRoute route, String campaign, String country) {
            return new RouteResult(route, "route_selected", campaign, country);
        }
    }

    /** One resolved ad reference. {@code config} is non-null only for a valid list. */
    public static final class AdReference {
        public final String key;
        public final String rawValue;
        public final String source;
        public final String displayValue;
        public final String status;
        public final AdConfigSet config;
        public final String countryCode;
        /**
         * stage holds ParseResult.format, such as "ordinary", "country_b[i]", "country_x",
         * "invalid", "none" or "disabled". status is one of "empty", "valid", "invalid" or
         * "disabled_by_condition".
         */
        public final String stage;
        public final String reason;

        private AdReference(String key, String rawValue, String source, String displayValue,
                            String status, AdConfigSet config, String countryCode,
                            String stage, String reason) {
            this.key = key;
            this.rawValue = rawValue;
            this.source = source;
            this.displayValue = displayValue;
            this.status = status;
            this.config = config;
            this.countryCode = countryCode;
            this.stage = stage;
            this.reason = reason;
        }
    }

    /** The selected route with its resolved formats and switch condition. */
    public static final class SelectedRoute {
        public final String routeId;
        public final FormatPair interstitial;
        public final FormatPair rewarded;
        public final FormatPair banner;
        public final SwitchCondition flags;

        public SelectedRoute(String routeId, FormatPair interstitial, FormatPair rewarded,
                             FormatPair banner, SwitchCondition flags) {
            this.routeId = routeId;
            this.interstitial = interstitial;
            this.rewarded = rewarded;
            this.banner = banner;
            this.flags = flags;
        }
    }

    /** Supplies remote config values by key. */
    public interface ValueProvider {
        String getString(String key);
    }

    /**
     * Holds the primary and secondary references for one ad format, plus shortcuts to their
     * configs.
     */
    public static final class FormatPair {
        public final AdReference primary;
        public final AdReference secondary;
        public final AdConfigSet primaryConfig;
        public final AdConfigSet secondaryConfig;

        public FormatPair(AdReference primary, AdReference secondary) {
            this.primary = primary;
            this.secondary = secondary;
            this.primaryConfig = primary.config;
            // The secondary config is exposed only when the primary has one, but the secondary
            // reference itself is always kept.
            this.secondaryConfig = primaryConfig == null ? null : secondary.config;
        }

        public boolean hasPrimaryConfig() {
            return primaryConfig != null;
        }
    }

    /**
     * Here format holds the selection stage label, not an AdListFormat value.
     */
    public static final class ParseResult {
        public final AdConfigSet config;
        public final String format;
        public final String reason;

        public ParseResult(AdConfigSet config, String format, String reason) {
            this.config = config;
            this.format = format;
            this.reason = reason;
        }
    }

    /**
     * pattern stays null when the route was chosen by debug id.
     */
    public static final class RouteMatch {
        public CampaignRoute route;
        public CampaignPattern pattern;

        private RouteMatch() {
        }
    }

    public static final class CampaignRoute {
        public String routeId;
        public int priority;
        /**
         * index is the position in the raw routes array and serves as a tiebreak in isBetter.
         */
        public int index;
        public List<CampaignPattern> campaignPatterns;
        public String interstitialKey;
        public String interstitialSecondaryKey;
        public String rewardedKey;
        public String rewardedSecondaryKey;
        public String bannerKey;
        public String bannerSecondaryKey;
        public String switchConditionKey;

        private CampaignRoute() {
        }

        /**
         * resolveCampaign reads the switch condition only when this is true.
         */
        public boolean hasSecondaryKeys() {
            return !isBlank(interstitialSecondaryKey)
                    || !isBlank(rewardedSecondaryKey)
                    || !isBlank(bannerSecondaryKey);
        }
    }

    public static final class CampaignPattern {
        public String glob;
        public boolean literalOnly;
        public int literalCount;
        public int wildcardCount;
        /**
         * order is the pattern's position within campaignPatterns and serves as the final
         * tiebreak.
         */
        public int order;

        private CampaignPattern() {
        }
    }

}

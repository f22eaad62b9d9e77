/*
 * Wraps an AdConfigSet outcome with origin, label, country, a status string and a 16-character
 * content hash. parseAd can first pick list text from a country-group JSON object (A, B, X) and
 * then passes it to parsed. parsed rejects FULL lists containing an entry of type 2 and reorders
 * entries by weight. parseWithFallback retries with local fallback text when the primary gives no
 * config. Instances are immutable, and the with methods return modified copies.
 */
package com.fenvotor.game.sdklibrary.tools.ad.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ad config parser with optional country groups and a local fallback. */
public final class ParsedAdConfig {
    /**
     * config is null on every failure status produced in this class.
     */
    public final AdConfigSet config;
    public final String origin;
    public final String label;
    public final String countryCode;
    public final String status;
    public final String contentHash;

    private ParsedAdConfig(AdConfigSet config, String origin, String label, String countryCode,
                           String status) {
        // The hash is taken from config.serialize(), and a null config gets "".
        this(config, origin, label, countryCode, status,
                config == null ? "" : hashPrefix(config.serialize()));
    }

    private ParsedAdConfig(AdConfigSet config, String origin, String label, String countryCode,
                           String status, String contentHash) {
        this.config = config;
        this.origin = origin;
        this.label = label;
        this.countryCode = countryCode;
        this.status = status;
        this.contentHash = contentHash;
    }

    public static ParsedAdConfig of(AdConfigSet config, String origin, String label, String countryCode) {
        return new ParsedAdConfig(config, origin, label, countryCode,
                config == null ? "invalid" : "valid");
    }

    /**
     * Both with methods copy all fields, and withStatus keeps the existing hash instead of
     * recomputing it.
     */
    public ParsedAdConfig withContentHash(String contentHash) {
        return new ParsedAdConfig(config, origin, label, countryCode, status, contentHash);
    }

    public ParsedAdConfig withStatus(String status) {
        return new ParsedAdConfig(config, origin, label, countryCode, status, contentHash);
    }

    public static ParsedAdConfig parseAd(String raw, String origin, String label,
                                         String countryCode, AdConfigSet.AdListFormat format,
                                         boolean countryFilter) {
        // Blank text and the literal "0" both count as missing.
        if (raw == null || raw.trim().isEmpty() || "0".equals(raw.trim())) {
            return new ParsedAdConfig(null, origin, label, countryCode, "missing");
        }
        try {
            String selected = raw.trim();
            // When countryFilter is true, the text is always parsed as a JSON object. Plain list
            // text then throws and ends as invalid_json.
            if (countryFilter || selected.startsWith("{")) {
                final JSONObject root = new JSONObject(selected);
                final JSONArray groups = root.optJSONArray("A");
                final JSONArray targets = root.optJSONArray("B");
                if (groups == null || targets == null || groups.length() != targets.length()
                        || !(root.opt("X") instanceof String)) {
                    return new ParsedAdConfig(null, origin, label, countryCode, "invalid_groups");
                }
                selected = root.getString("X");
                int matchIndex = -1;
                // The country code is not normalized here. Groups match after trimming and
                // ignoring case, and split without a limit drops trailing empty pieces. For
                // example, A=["us;ca"] with "CA" selects B[0], and no match keeps X.
                for (int i = 0; i < groups.length(); i++) {
                    if (!(groups.opt(i) instanceof String) || !(targets.opt(i) instanceof String)) {
                        return new ParsedAdConfig(null, origin, label, countryCode,
                                "invalid_groups");
                    }
                    for (String group : groups.getString(i).split(";")) {
                        if (matchIndex < 0 && group.trim().equalsIgnoreCase(countryCode)) {
                            matchIndex = i;
                        }
                    }
                }
                if (matchIndex >= 0) {
                    selected = targets.getString(matchIndex);
                }
            }
            return parsed(selected, origin, label, countryCode, format);
        } catch (Exception e) {
            return new ParsedAdConfig(null, origin, label, countryCode, "invalid_json");
        }
    }

    public static ParsedAdConfig parseWithFallback(String primary, String fallback,
                                                   String origin, String label,
                                                   String countryCode, boolean useLocalFallback) {
        final ParsedAdConfig parsed = parseAd(primary, origin, label, countryCode,
                AdConfigSet.AdListFormat.FULL, true);
        // The fallback is tried only when the primary produced no config and the caller allows it.
        if (parsed.config != null || !useLocalFallback) {
            return parsed;
        }
        // Blank fallback text yields an empty list set with status "valid".
        final ParsedAdConfig local = (fallback == null || fallback.trim().isEmpty())
                ? of(AdConfigSet.empty(), "code_local", label, countryCode)
                : parseAd(fallback, "code_local", label, countryCode, AdConfigSet.AdListFormat.FULL, true);
        // A successful fallback records why the primary failed, for example "remote_missing". A
        // failed fallback is returned with its own status.
        return local.config == null ? local : local.withStatus("remote_" + parsed.status);
    }

    private static ParsedAdConfig parsed(String raw, String origin, String label,
                                         String countryCode, AdConfigSet.AdListFormat format) {
        // A blank selected text, such as an empty X, gives an empty set instead of a failure.
        AdConfigSet config = raw.trim().isEmpty()
                ? AdConfigSet.empty()
                : AdConfigSet.parse(raw, format);
        if (config != null && format == AdConfigSet.AdListFormat.FULL) {
            for (AdConfigSet.AdListEntry entry : config.entries()) {
                // A single entry of type 2 rejects the whole list.
                if (entry.type == 2) {
                    return new ParsedAdConfig(null, origin, label, countryCode, "unsupported_type");
                }
            }
            // Entries are re-ordered by ascending weight.
            List<AdConfigSet.AdListEntry> sorted = new ArrayList<>(config.entries());
            // Collections.sort is stable, so entries with equal weights keep their original order.
            Collections.sort(sorted, (left, right) -> Float.compare(left.weight, right.weight));
            config = AdConfigSet.fromEntries(sorted);
        }
        return new ParsedAdConfig(config, origin, label, countryCode,
                config == null ? "invalid_list" : "valid");
    }

    /**
     * Returns the first 8 bytes of the SHA-256 digest of the UTF-8 text as 16 lowercase hex
     * characters. Java platforms are required to provide SHA-256.
     */
    public static String hashPrefix(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                text.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Computes a request signature and returns the HTTP headers that carry it. buildSignatureHeaders
 * checks and trims its inputs and resolves the path against the base URL. A static pipeline then
 * builds a canonical request from the method, encoded path, sorted query, four sorted headers and
 * body hash. It hashes that with SHA-256, wraps the hash in a string to sign with the app code,
 * nonce and timestamp, and signs the result with HMAC-SHA256 keyed by the app secret. An instance
 * holds only final configuration fields, and the caller passes the nonce and timestamp on each
 * call.
 */
package com.fenvotor.game.sdklibrary.tools;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * GM3 v2 signer (HMAC-SHA256).
 */
public final class Gm3V2Signer {
    /**
     * Label that opens the string to sign; it is a text marker, not a JCA algorithm name.
     */
    private static final String ALGORITHM = "GM3-HMAC-SHA256";
    /**
     * Sent as the x-gm3-sign-version header and also signed as a canonical header value, so the
     * sent and signed versions always match.
     */
    public static final String SIGN_VERSION = "v2";

    /**
     * Upper-case digits used as they are for percent-encoding; toHexLower lower-cases them for
     * digests.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Stored without trailing slashes so that buildUrl can append a path that begins with '/'.
     */
    private final String baseUrl;
    private final Credentials credentials;
    /**
     * When true, every signing call prints the canonical request and the string to sign to
     * standard output.
     */
    private final boolean debugEnabled;

    public Gm3V2Signer(String baseUrl, String appCode, String appSecret) {
        this(baseUrl, new Credentials(appCode, appSecret), false);
    }

    public Gm3V2Signer(String baseUrl, String appCode, String appSecret, boolean debugEnabled) {
        this(baseUrl, new Credentials(appCode, appSecret), debugEnabled);
    }

    public Gm3V2Signer(String baseUrl, Credentials credentials, boolean debugEnabled) {
        if (isBlank(baseUrl)) {
            throw new IllegalArgumentException("baseUrl is required");
        }
        if (credentials == null) {
            throw new IllegalArgumentException("credentials is required");
        }
        this.baseUrl = normalizeBaseUrl(baseUrl.trim());
        this.credentials = credentials;
        this.debugEnabled = debugEnabled;
    }

    // ==== Public API ====

    public Map<String, String> buildSignatureHeaders(String method, String pathOrUrl,
                                                     byte[] body, String nonce, String timestamp) {
        // The blank checks come first, so the trim calls below never see null.
        if (isBlank(method)) {
            throw new IllegalArgumentException("method is required");
        }
        if (isBlank(pathOrUrl)) {
            throw new IllegalArgumentException("pathOrUrl is required");
        }
        if (isBlank(nonce)) {
            throw new IllegalArgumentException("nonce is required");
        }
        if (isBlank(timestamp)) {
            throw new IllegalArgumentException("timestamp is required");
        }

        String url = buildUrl(pathOrUrl);
        // Locale.ROOT makes "get" sign as "GET" whatever the default locale is.
        String normalizedMethod = method.trim().toUpperCase(Locale.ROOT);
        String normalizedNonce = nonce.trim();
        String normalizedTimestamp = timestamp.trim();
        // A null body is signed as an empty one, so the payload hash is the SHA-256 of zero bytes.
        byte[] normalizedBody = body == null ? new byte[0] : body;

        // Only the method, nonce and timestamp are trimmed; the app code and secret pass through
        // exactly as they were stored.
        return buildSignatureHeadersWithConfig(credentials.getAppCode(), credentials.getAppSecret(),
                normalizedMethod, url, normalizedBody, normalizedNonce, normalizedTimestamp, debugEnabled);
    }

    public String buildUrl(String pathOrUrl) {
        if (isBlank(pathOrUrl)) {
            throw new IllegalArgumentException("pathOrUrl is required");
        }
        String trimmed = pathOrUrl.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        String normalizedPath = trimmed.startsWith("/") ? trimmed : ("/" + trimmed);
        return baseUrl + normalizedPath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getAppCode() {
        return credentials.getAppCode();
    }

    /**
     * 返回可直接放入 HTTP header 的签名头。
     */
    private static Map<String, String> buildSignatureHeadersWithConfig(String appCode, String appSecret, String method, String url,
                                                               byte[] body, String nonce, String timestamp, boolean debugEnabled) {
        // These checks are repeated because this static path takes raw values; a blank secret
        // fails here before any hashing starts.
        if (isBlank(appCode)) {
            throw new IllegalArgumentException("appCode is required");
        }
        if (isBlank(appSecret)) {
            throw new IllegalArgumentException("appSecret is required");
        }
        if (isBlank(method)) {
            throw new IllegalArgumentException("method is required");
        }
        if (isBlank(url)) {
            throw new IllegalArgumentException("url is required");
        }
        if (isBlank(nonce)) {
            throw new IllegalArgumentException("nonce is required");
        }
        if (isBlank(timestamp)) {
            throw new IllegalArgumentException("timestamp is required");
        }

        // URI.create throws IllegalArgumentException on a malformed URL; the whole authority,
        // including any port or user info, is signed as host.
        URI uri = URI.create(url);
        String host = uri.getAuthority() == null ? "" : uri.getAuthority().trim();
        if (host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }

        // getPath returns the decoded path while getRawQuery keeps the query encoded;
        // canonicalizeUri re-encodes the path, and the query is decoded and then re-encoded pair
        // by pair.
        String path = uri.getPath();
        String rawQuery = uri.getRawQuery();

        CanonicalRequest canonical = buildCanonicalRequest(method, path, rawQuery, host, nonce, timestamp, body);
        // The canonical request is hashed as UTF-8 bytes, and that lower-case hex digest becomes
        // the last line of the string to sign.
        String stringToSign = buildStringToSign(appCode, nonce, timestamp, sha256Hex(
                CanonicalRequest.getCanonicalRequest(canonical).getBytes(StandardCharsets.UTF_8)));
        // Lower-case hex of the 32-byte HMAC, giving 64 characters.
        String signature = hmacSha256Hex(appSecret, stringToSign);

        if (debugEnabled) {
            logSignatureDebug(CanonicalRequest.getCanonicalRequest(canonical),
                    CanonicalRequest.getCanonicalHeaders(canonical),
                    stringToSign);
        }

        // LinkedHashMap keeps the insertion order. The nonce and timestamp sent here are the same
        // trimmed values that were signed.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-gm3-timestamp", timestamp);
        headers.put("x-gm3-nonce", nonce);
        headers.put("x-gm3-sign-version", SIGN_VERSION);
        headers.put("x-gm3-signature", signature);
        headers.put("appCode", appCode);
        return headers;
    }

    // ==== Signing internals ====

    public static final class CanonicalRequest {
        /**
         * Holds the full canonical request and, separately, the header block alone; the header
         * block is used only for debug output.
         */
        private final String canonicalRequest;
        private final String canonicalHeaders;

        private CanonicalRequest(String canonicalRequest, String canonicalHeaders) {
            this.canonicalRequest = canonicalRequest;
            this.canonicalHeaders = canonicalHeaders;
        }

        static String getCanonicalRequest(CanonicalRequest request) {
            return request.canonicalRequest;
        }

        static String getCanonicalHeaders(CanonicalRequest request) {
            return request.canonicalHeaders;
        }
    }

    /**
     * Joins six parts with newlines: method, encoded path, sorted query, header block, signed
     * header names and body hash.
     */
    private static CanonicalRequest buildCanonicalRequest(String method, String path, String rawQuery,
                                                          String host, String nonce, String timestamp,
                                                          byte[] body) {
        String canonicalUri = canonicalizeUri(path);
        String canonicalQueryString = canonicalizeQueryString(rawQuery);
        // TreeMap orders the names as host, x-gm3-nonce, x-gm3-sign-version, x-gm3-timestamp;
        // normalizeHeaderValue rejects empty values and values that contain a space or tab.
        Map<String, String> canonicalHeaders = new TreeMap<>();
        canonicalHeaders.put("host", normalizeHeaderValue(host));
        canonicalHeaders.put("x-gm3-nonce", normalizeHeaderValue(nonce));
        canonicalHeaders.put("x-gm3-sign-version", normalizeHeaderValue(SIGN_VERSION));
        canonicalHeaders.put("x-gm3-timestamp", normalizeHeaderValue(timestamp));

        StringBuilder canonicalHeadersString = new StringBuilder();
        StringBuilder signedHeadersString = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> entry : canonicalHeaders.entrySet()) {
            // Each header line ends in '\n' and the join adds another, so a blank line separates
            // the block from the list "host;x-gm3-nonce;x-gm3-sign-version;x-gm3-timestamp".
            canonicalHeadersString.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
            if (index++ > 0) {
                signedHeadersString.append(';');
            }
            signedHeadersString.append(entry.getKey());
        }

        String payloadHash = sha256Hex(body);

        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQueryString + "\n"
                + canonicalHeadersString + "\n" + signedHeadersString + "\n" + payloadHash;
        return new CanonicalRequest(canonicalRequest, canonicalHeadersString.toString());
    }

    /**
     * Builds five lines: the algorithm label, the app code, nonce and timestamp in TreeMap key
     * order ("appCode" sorts before "x-gm3-"), and then the canonical hash.
     */
    private static String buildStringToSign(String appCode, String nonce, String timestamp, String canonicalHash) {
        Map<String, String> credentialHeaders = new TreeMap<>();
        credentialHeaders.put("appCode", appCode);
        credentialHeaders.put("x-gm3-nonce", nonce);
        credentialHeaders.put("x-gm3-timestamp", timestamp);

        StringBuilder credentialValues = new StringBuilder();
        int index = 0;
        for (String value : credentialHeaders.values()) {
            if (index++ > 0) {
                credentialValues.append('\n');
            }
            credentialValues.append(value);
        }

        return ALGORITHM + "\n" + credentialValues + "\n" + canonicalHash;
    }

    /**
     * Example: "/a b/c" splits into "", "a b", "c" and becomes "/a%20b/c"; a null or empty path
     * becomes "/".
     */
    private static String canonicalizeUri(String path) {
        String normalized = path == null || path.isEmpty() ? "/" : path;
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        // The limit -1 keeps trailing empty strings, so "/a/" stays "/a/" and "/a//b" keeps its
        // double slash.
        String[] segments = normalized.split("/", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            if (!segments[i].isEmpty()) {
                sb.append(encodeRfc3986(segments[i]));
            }
        }
        String encoded = sb.toString();
        if (encoded.isEmpty()) {
            return "/";
        }
        return encoded;
    }

    /**
     * Example: "b=2&a=1&&a" gives pairs (b,2), (a,1) and (a,""), which sort to "a=&a=1&b=2". Empty
     * tokens are dropped, duplicates are kept, and a key with no value still gets '='.
     */
    private static String canonicalizeQueryString(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        String queryString = rawQuery.startsWith("?") ? rawQuery.substring(1) : rawQuery;
        if (queryString.isEmpty()) {
            return "";
        }

        List<String[]> parts = new ArrayList<>();
        String[] tokens = queryString.split("&");
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            String[] pair = parseQueryPair(token);
            String encodedKey = encodeRfc3986(pair[0]);
            String encodedValue = encodeRfc3986(pair[1]);
            parts.add(new String[]{encodedKey, encodedValue});
        }

        // Sorts by encoded key and then by encoded value, using plain String order on the
        // percent-encoded ASCII text.
        Collections.sort(parts, new Comparator<String[]>() {
            @Override
            public int compare(String[] left, String[] right) {
                int keyCompare = left[0].compareTo(right[0]);
                if (keyCompare != 0) {
                    return keyCompare;
                }
                return left[1].compareTo(right[1]);
            }
        });

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(parts.get(i)[0]).append('=').append(parts.get(i)[1]);
        }
        return sb.toString();
    }

    /**
     * Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
     */
    private static String[] parseQueryPair(String token) {
        int idx = token.indexOf('=');
        if (idx < 0) {
            String key = decodeNoPlus(token);
            return new String[]{key, ""};
        }
        String rawKey = token.substring(0, idx);
        String rawValue = token.substring(idx + 1);
        return new String[]{decodeNoPlus(rawKey), decodeNoPlus(rawValue)};
    }

    /**
     * '+' becomes %2B before decoding so that it stays a literal plus instead of a space, and
     * encodeRfc3986 then emits "%2B". Bad escapes such as "%zz" raise "Invalid query format".
     */
    private static String decodeNoPlus(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid query format", e);
        }
    }

    /**
     * Keeps letters, digits and "-._~"; every other UTF-8 byte becomes %XX in upper-case hex, so a
     * space gives "%20" and "é" gives "%C3%A9".
     */
    private static String encodeRfc3986(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-'
                    || c == '.'
                    || c == '_'
                    || c == '~') {
                out.append((char) c);
                continue;
            }
            out.append('%');
            out.append(HEX[(c >>> 4) & 0x0F]);
            out.append(HEX[c & 0x0F]);
        }
        return out.toString();
    }

    /**
     * Any failure to get or run SHA-256 is rethrown unchecked, so callers never handle checked
     * exceptions.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest(bytes);
            return toHexLower(result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the secret, so a multi-byte character in the secret
            // adds several key bytes.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] result = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return toHexLower(result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two characters per byte, high nibble first, so byte 0xAB gives "ab".
     */
    private static String toHexLower(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            int c = b & 0xFF;
            sb.append(Character.toLowerCase(HEX[(c >>> 4) & 0x0F]));
            sb.append(Character.toLowerCase(HEX[c & 0x0F]));
        }
        return sb.toString();
    }

    private static boolean isBlank(String value) {
        // A value made only of whitespace counts as blank.
        return value == null || value.trim().isEmpty();
    }

    private static void logSignatureDebug(String canonicalRequest, String canonicalHeaders, String stringToSign) {
        System.out.println("Canonical Request");
        System.out.println(canonicalRequest);
        System.out.println("CanonicalHeaders");
        System.out.println(canonicalHeaders);
        System.out.println("StringToSign");
        System.out.println(stringToSign);
    }

    private static String normalizeBaseUrl(String baseUrl) {
        String normalized = baseUrl;
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            throw new IllegalArgumentException("baseUrl must start with http:// or https://");
        }
        return normalized;
    }

    private static String normalizeHeaderValue(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Header value is required");
        }
        // A value with an inner space or tab, such as the nonce "a b", is rejected rather than
        // collapsed.
        if (trimmed.indexOf(' ') >= 0 || trimmed.indexOf('\t') >= 0) {
            throw new IllegalArgumentException("Header value cannot contain space or tab");
        }
        return trimmed;
    }

    /**
     * Rejects a blank code or secret but stores both untrimmed, so any surrounding spaces become
     * part of the HMAC key and of the appCode header.
     */
    public static final class Credentials {
        private final String appCode;
        private final String appSecret;

        public Credentials(String appCode, String appSecret) {
            if (isMissing(appCode)) {
                throw new IllegalArgumentException("appCode is required");
            }
            if (isMissing(appSecret)) {
                throw new IllegalArgumentException("appSecret is required");
            }
            this.appCode = appCode;
            this.appSecret = appSecret;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getAppSecret() {
            return appSecret;
        }
    }

    /**
     * Package-private alias of isBlank, used by the nested Credentials class.
     */
    static boolean isMissing(String value) {
        return isBlank(value);
    }
}

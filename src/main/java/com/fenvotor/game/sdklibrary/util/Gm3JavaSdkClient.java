/*
 * Sends signed GET and POST requests and returns the status, body and headers. Every get and post
 * overload ends in execute, which builds the final URL and takes signature headers from
 * Gm3V2Signer for that method, URL and body. It then adds Accept and, for POST, Content-Type, and
 * lets caller headers override them before running the request and copying the response into an
 * ApiResponse. A static instance made by createInstance backs staticGet and staticPost, which
 * return null until it exists.
 */
package com.fenvotor.game.sdklibrary.util;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import h5.B_2;
import h5.C_2;
import h5.E_2;
import h5.F_2;
import h5.H_2;
import h5.y_2;
import h5.z_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 带签名的 HTTP 客户端（OkHttp）
 *
 * <p><b>线程模型：</b>内部使用 <b>同步调用</b>。HTTP 请求会阻塞<b>当前线程</b>直到对端返回或超时；当前线程为 <b>Java 主线程</b> 时也会阻塞 UI 或事件循环，必须将其从 Unity 主线程、Android 主线程等移出后再调用。
 */
public final class Gm3JavaSdkClient {

    private static final String TAG = "GM3";

    /** 默认 OkHttp 连接 / 读取超时（毫秒） */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private final Gm3V2Signer signer;
    private final C_2 httpClient;

    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String DEFAULT_ACCEPT = "application/json";

    /**
     * Holds the result of one request; a null body becomes an empty string, so getBody never
     * returns null.
     */
    public static final class ApiResponse {
        private final int statusCode;
        private final String body;
        /** 与 HTTP 状态行同一响应上的所有头 */
        private final Map<String, List<String>> headers;

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        /**
         * True only for 2xx codes: 204 counts, while 304 or 404 does not.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * 只读副本。
         */
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        private ApiResponse(int statusCode, String body, Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            this.headers = headers;
        }
    }


    /**
     * Uses 15000 ms for both timeouts and turns signer logging off.
     */
    public Gm3JavaSdkClient(String appCode, String baseUrl, String serverKey) {
        this(appCode, baseUrl, serverKey, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, false);
    }

    public Gm3JavaSdkClient(String appCode, String baseUrl, String serverKey,
                            int connectTimeoutMs, int readTimeoutMs, boolean logEnabled) {
        // Both timeouts must be positive; a zero or negative value throws before the signer or the
        // HTTP client is built.
        if (connectTimeoutMs <= 0) {
            throw new IllegalArgumentException("connectTimeoutMs must be > 0");
        }
        if (readTimeoutMs <= 0) {
            throw new IllegalArgumentException("readTimeoutMs must be > 0");
        }
        this.signer = new Gm3V2Signer(appCode, baseUrl, serverKey, logEnabled);
        this.httpClient = new C_2.a_2()
                .e(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .R(readTimeoutMs, TimeUnit.MILLISECONDS)
                .c();
    }

    public String getAppCode() {
        return signer.getAppCode();
    }

    public String getBaseUrl() {
        return signer.getBaseUrl();
    }

    public String buildUrl(String path) {
        return signer.buildUrl(path);
    }

    /**
     * Copies caller headers over the current ones with trimmed keys, so a matching key replaces a
     * signer or default value. Keys must match exactly, so "accept" does not replace "Accept".
     * Blank keys and null values are dropped, but an empty-string value is kept.
     */
    private static void mergeHeaders(Map<String, String> finalMap, Map<String, String> custom) {
        if (custom == null || custom.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> e : custom.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (isBlank(key) || value == null) {
                continue;
            }
            finalMap.put(key.trim(), value);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Without query params, the signer's URL is returned unchanged. Otherwise, each entry with a
     * non-blank name and a non-null value is added with its name trimmed, and a base that cannot
     * be parsed throws IllegalArgumentException.
     */
    private String buildUrl(String path, Map<String, String> queryParams) {
        String base = signer.buildUrl(path);
        if (queryParams == null || queryParams.isEmpty()) {
            return base;
        }
        z_2 parsed = z_2.k(base);
        if (parsed == null) {
            throw new IllegalArgumentException("Invalid url: " + base);
        }
        z_2.a_2 builder = parsed.i();
        for (Map.Entry<String, String> e : queryParams.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if (isBlank(name) || value == null) {
                continue;
            }
            builder.a(name.trim(), value);
        }
        return builder.b().toString();
    }

    public ApiResponse get(String path, String placementId, String fcmToken) throws IOException {
        return get(path, placementId, fcmToken, Collections.emptyMap(), Collections.emptyMap());
    }

    public ApiResponse get(String path, String placementId, String fcmToken, Map<String, String> queryParams)
            throws IOException {
        return get(path, placementId, fcmToken, queryParams, Collections.emptyMap());
    }

    public ApiResponse get(String path, String placementId, String fcmToken,
                           Map<String, String> queryParams, Map<String, String> extraHeaders)
            throws IOException {
        // GET passes an empty byte array and no content type, so the signer is handed an empty
        // body.
        return execute("GET", path, new byte[0], null, placementId, fcmToken, queryParams, extraHeaders);
    }

    public ApiResponse post(String path, String jsonBody, String placementId, String fcmToken)
            throws IOException {
        return post(path, jsonBody, DEFAULT_CONTENT_TYPE, placementId, fcmToken, Collections.emptyMap());
    }

    public ApiResponse post(String path, String body, String contentType, String placementId, String fcmToken)
            throws IOException {
        return post(path, body, contentType, placementId, fcmToken, Collections.emptyMap());
    }

    public ApiResponse post(String path, String body, String contentType, String placementId, String fcmToken,
                            Map<String, String> extraHeaders) throws IOException {
        // A null body is sent as empty bytes, and a blank content type falls back to JSON. POST
        // never carries query params, since an empty map is passed on.
        byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        String ct = isBlank(contentType) ? DEFAULT_CONTENT_TYPE : contentType.trim();
        return execute("POST", path, bodyBytes, ct, placementId, fcmToken, Collections.emptyMap(), extraHeaders);
    }

    private ApiResponse execute(String method, String path, byte[] bodyBytes, String rawContentType,
                                String placementId, String fcmToken, Map<String, String> queryParams,
                                Map<String, String> extraHeaders)
            throws IOException {

        // The method is trimmed and upper-cased first, so " post " works; anything other than GET
        // or POST throws.
        String normalizedMethod = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!"GET".equals(normalizedMethod) && !"POST".equals(normalizedMethod)) {
            throw new IllegalArgumentException("Only GET/POST are supported");
        }

        // Query params are added to the URL before signing, because the signer receives this final
        // URL.
        String url = buildUrl(path, queryParams);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.putAll(signer.buildSignatureHeaders(normalizedMethod, url, bodyBytes, placementId, fcmToken));
        headers.put("Accept", DEFAULT_ACCEPT);
        if ("POST".equals(normalizedMethod)) {
            headers.put("Content-Type", rawContentType);
        }
        // Runs last so that caller headers win over the signature, Accept and Content-Type
        // entries.
        mergeHeaders(headers, extraHeaders);

        E_2.a_2 builder = new E_2.a_2().v(url);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.a(e.getKey(), e.getValue());
        }
        if ("GET".equals(normalizedMethod)) {
            builder.f();
        } else {
            // A content type that yields no media type falls back to the JSON default for the
            // body, while the Content-Type header keeps the raw string.
            B_2 mediaType = B_2.f(rawContentType);
            if (mediaType == null) {
                mediaType = B_2.f(DEFAULT_CONTENT_TYPE);
            }
            F_2 requestBody = F_2.create(mediaType, bodyBytes);
            builder.q(requestBody);
        }

        // Runs synchronously through the Firebase Performance OkHttp wrapper. The body is read
        // fully into a string before try-with-resources closes the response, and a missing body
        // gives an empty string.
        try (H_2 response = FirebasePerfOkHttpClient.execute(httpClient.a(builder.b()))) {
            int statusCode = response.m();
            String responseBody = response.d() != null ? response.d().string() : "";
            Map<String, List<String>> respHeaders = copyResponseHeaders(response.t());
            return new ApiResponse(statusCode, responseBody, respHeaders);
        }
    }

    /**
     * Returns an unmodifiable map of unmodifiable list copies, keyed by header name; null or empty
     * headers give an empty unmodifiable map.
     */
    private static Map<String, List<String>> copyResponseHeaders(y_2 h) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (h == null || h.size() == 0) {
            return Collections.unmodifiableMap(out);
        }
        for (String name : h.f()) {
            List<String> vals = h.j(name);
            out.put(name, Collections.unmodifiableList(new ArrayList<>(vals)));
        }
        return Collections.unmodifiableMap(out);
    }

    //////////////////////////////////////////////////////////////////////////
    /// static
    //////////////////////////////////////////////////////////////////////////

    private static Gm3JavaSdkClient mInstance = null;

    /**
     * Replaces any earlier instance; staticGet or staticPost called before this returns null.
     */
    public static void createInstance(String appCode, String baseUrl, String serverKey,
                                      int connectTimeoutMs, int readTimeoutMs, boolean logEnabled) {
        LogUtils.i(TAG, "createInstance");

        mInstance = new Gm3JavaSdkClient(appCode, baseUrl, serverKey, connectTimeoutMs, readTimeoutMs, logEnabled);
    }

    /**
     * Null maps are swapped for empty ones before the call.
     */
    public static Gm3JavaSdkClient.ApiResponse staticGet(String path, String placementId, String fcmToken,
                                                         Map<String, String> queryParams, Map<String, String> extraHeaders)
            throws IOException {

        if (mInstance == null) {
            return null;
        }

        if (queryParams == null) {
            queryParams = Collections.emptyMap();
        }
        if (extraHeaders == null) {
            extraHeaders = Collections.emptyMap();
        }

        return mInstance.get(path, placementId, fcmToken, queryParams, extraHeaders);
    }

    /**
     * Posts with the JSON content type and no extra headers, and returns null if createInstance
     * has not run.
     */
    public static Gm3JavaSdkClient.ApiResponse staticPost(String path, String body, String placementId, String fcmToken)
            throws IOException {

        if (mInstance == null) {
            return null;
        }

        return mInstance.post(path, body, DEFAULT_CONTENT_TYPE, placementId, fcmToken, Collections.emptyMap());
    }

}

/*
 * Sends signed GET and POST requests over OkHttp, with Gm3V2Signer supplying the base URL and
 * signature headers. Each get and post overload funnels into execute. execute normalizes the
 * method and builds the URL with query parameters. It then asks the signer for headers over the
 * method, URL, body, time and nonce, and adds Accept, Content-Type and caller headers. Finally it
 * runs the call synchronously and wraps the result in an ApiResponse. createInstance sets up one
 * shared instance for the static helpers, which return null until it has been called.
 */
package com.fenvotor.game.sdklibrary.login.util;

import com.fenvotor.game.sdklibrary.tools.Gm3V2Signer;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Gm3JavaSdkClient {
    private static final String DEFAULT_ACCEPT = "application/json";

    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Replaced by each createInstance call; read only by staticGet and staticPost.
     */
    private static Gm3JavaSdkClient mInstance;

    /**
     * The three-argument constructor uses this for both connect and read timeouts and turns debug
     * off.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private static final String TAG = "GM3";

    private final OkHttpClient httpClient;

    private final Gm3V2Signer signer;

    public Gm3JavaSdkClient(String baseUrl, String appCode, String secret) {
        this(baseUrl, appCode, secret, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, false);
    }

    /**
     * Timeouts are checked before the signer or HTTP client is built, so zero or negative values
     * throw IllegalArgumentException and nothing is created.
     */
    public Gm3JavaSdkClient(String baseUrl, String appCode, String secret, int connectTimeoutMs,
            int readTimeoutMs, boolean debug) {
        if (connectTimeoutMs <= 0) {
            throw new IllegalArgumentException("connectTimeoutMs must be > 0");
        }
        if (readTimeoutMs <= 0) {
            throw new IllegalArgumentException("readTimeoutMs must be > 0");
        }
        signer = new Gm3V2Signer(baseUrl, appCode, secret, debug);
        OkHttpClient tempClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        httpClient = tempClient;
    }

    /**
     * Keeps every value of a repeated header under its name. The map and the value lists cannot be
     * modified, and null or empty headers give an empty map.
     */
    private static Map<String, List<String>> copyResponseHeaders(Headers responseHeaders) {
        Map<String, List<String>> copied = new LinkedHashMap<String, List<String>>();
        if (responseHeaders == null || responseHeaders.size() == 0) {
            return Collections.unmodifiableMap(copied);
        }
        for (String headerName : responseHeaders.names()) {
            List<String> values = responseHeaders.values(headerName);
            copied.put(headerName, Collections.unmodifiableList(new ArrayList<String>(values)));
        }
        return Collections.unmodifiableMap(copied);
    }

    public static void createInstance(String baseUrl, String appCode, String secret,
            int connectTimeoutMs, int readTimeoutMs, boolean debug) {
        LoginLogUtils.i(TAG, "createInstance");
        mInstance = new Gm3JavaSdkClient(baseUrl, appCode, secret, connectTimeoutMs, readTimeoutMs, debug);
    }

    /**
     * The method is trimmed and upper-cased, so " post " passes, while null becomes "" and is
     * rejected. Signing uses the final URL including its query, so the URL must not change after
     * the signer runs.
     */
    private ApiResponse execute(String method, String path, byte[] body, String contentType, String signTime, String signNonce,
                                Map<String, String> queryParams, Map<String, String> customHeaders) throws IOException {
        String normalizedMethod = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!"GET".equals(normalizedMethod) && !"POST".equals(normalizedMethod)) {
            throw new IllegalArgumentException("Only GET/POST are supported");
        }

        String url = buildUrl(path, queryParams);
        Map<String, String> headers = new LinkedHashMap<String, String>(signer.buildSignatureHeaders(
                normalizedMethod,
                url,
                body,
                signTime,
                signNonce));

        // Added after the signature headers, so these replace any signer entry with the exact same
        // name.
        headers.put("Accept", DEFAULT_ACCEPT);
        if ("POST".equals(normalizedMethod)) {
            headers.put("Content-Type",contentType);
        }
        // Caller headers merge last and can replace signature or default headers that have the
        // exact same name.
        mergeHeaders(headers, customHeaders);

        Request.Builder requestBuilder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        if ("GET".equals(normalizedMethod)) {
            requestBuilder.get();
        } else {
            // If contentType cannot be parsed, the body is sent as JSON UTF-8 instead.
            MediaType mediaType = MediaType.parse(contentType);
            RequestBody reqbody = RequestBody.create(mediaType != null ? mediaType : MediaType.parse(DEFAULT_CONTENT_TYPE),
                body
            );
            requestBuilder.post(reqbody);
        }

        Call call = httpClient.newCall(requestBuilder.build());
        // Blocks the calling thread, running the call through Firebase Performance's OkHttp
        // wrapper, and IOException propagates to the caller. try-with-resources closes the
        // response after its body is read into a string. A non-2xx status is not thrown; callers
        // check isSuccess.
        try (Response response = FirebasePerfOkHttpClient.execute(call)) {
            int statusCode = response.code();
            String responseBody = response.body() != null ? response.body().string() : "";
            Map<String, List<String>> responseHeaders = copyResponseHeaders(response.headers());
            return new ApiResponse(statusCode, responseBody, responseHeaders);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Blank keys and null values are skipped; keys are trimmed, but values are passed as given.
     */
    private static void mergeHeaders(Map<String, String> target, Map<String, String> customHeaders) {
        if (customHeaders == null || customHeaders.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!isBlank(key) && value != null) {
                target.put(key.trim(), value);
            }
        }
    }

    /**
     * Null maps become empty maps. With no instance this returns null rather than throwing, so
     * callers must handle null.
     */
    public static ApiResponse staticGet(String path, String signTime,
                                        String signNonce, Map<String, String> queryParams, Map<String, String> customHeaders) throws IOException {
        if(mInstance == null)
            return null;

        if(queryParams == null) {
            queryParams = Collections.emptyMap();
        }

        if(customHeaders == null) {
            customHeaders = Collections.emptyMap();
        }

        return mInstance.get(path, signTime, signNonce, queryParams, customHeaders);
    }

    /**
     * Sends the body as JSON UTF-8 with no extra headers.
     */
    public static ApiResponse staticPost(String path, String body, String signTime,
                                         String signNonce) throws IOException{
        if(mInstance == null)
            return null;

        return mInstance.post(path, body, DEFAULT_CONTENT_TYPE, signTime, signNonce, Collections.emptyMap());
    }

    /**
     * Returns the signer's URL for path, without query parameters.
     */
    public String buildUrl(String path) {
        return signer.buildUrl(path);
    }

    /**
     * OkHttp adds and percent-encodes each parameter, so {"q":"a b"} appends ?q=a%20b. Blank keys
     * and null values are skipped, and an unparsable base URL throws IllegalArgumentException.
     */
    private String buildUrl(String path, Map<String, String> queryParams) {
        String basePath = signer.buildUrl(path);
        if (queryParams == null || queryParams.isEmpty()) {
            return basePath;
        }

        HttpUrl parsedUrl = HttpUrl.parse(basePath);
        if (parsedUrl == null) {
            throw new IllegalArgumentException("Invalid url: " + basePath);
        }
        HttpUrl.Builder builder = parsedUrl.newBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!isBlank(key) && value != null) {
                builder.addQueryParameter(key.trim(), value);
            }
        }
        return builder.build().toString();
    }

    public ApiResponse get(String path, String signTime,
                           String signNonce) throws IOException {
        return this.get(path, signTime, signNonce, java.util.Collections.emptyMap(),  java.util.Collections.emptyMap());
    }

    public ApiResponse get(String path, String signTime,
                           String signNonce, Map<String, String> queryParams) throws IOException {
        return this.get(path, signTime, signNonce, queryParams,  java.util.Collections.emptyMap());
    }

    public ApiResponse get(String path, String signTime,
                           String signNonce, Map<String, String> queryParams,
                           Map<String, String> customHeaders) throws IOException {
        // GET hands the signer an empty byte array and sets no Content-Type.
        return execute("GET", path, new byte[0], null, signTime, signNonce, queryParams, customHeaders);
    }

    public String getAppCode() {
        return signer.getAppCode();
    }

    public String getBaseUrl() {
        return signer.getBaseUrl();
    }


    public ApiResponse post(String path, String body, String signTime,
                            String signNonce) throws IOException {
        return post(path, body, DEFAULT_CONTENT_TYPE, signTime, signNonce, java.util.Collections.emptyMap());
    }

    public ApiResponse post( String path, String body, String contentType,
                             String signTime, String signNonce) throws IOException {
        return post(path, body, contentType, signTime, signNonce, java.util.Collections.emptyMap());
    }

    /**
     * A blank contentType becomes the JSON default, and any other value is trimmed. The body is
     * UTF-8 encoded before signing, so the signature covers the exact bytes sent, and a null body
     * becomes zero bytes. POST never carries query parameters.
     */
    public ApiResponse post( String path, String body, String contentType,
                             String signTime, String signNonce, Map<String, String> customHeaders) throws IOException {
        String normalizedContentType = isBlank(contentType) ? DEFAULT_CONTENT_TYPE : contentType.trim();
        byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return execute("POST", path, bodyBytes, normalizedContentType, signTime, signNonce,
                       java.util.Collections.emptyMap(), customHeaders);
    }

    /**
     * Immutable result of one request whose body is never null; headers come from
     * copyResponseHeaders.
     */
    public static final class ApiResponse {
        private final int statusCode;

        private final String body;

        private final Map<String, List<String>> headers;

        private ApiResponse(int statusCode, String body, Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * True for 200 through 299 inclusive, so 204 counts as success while 304 and 404 do not.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}

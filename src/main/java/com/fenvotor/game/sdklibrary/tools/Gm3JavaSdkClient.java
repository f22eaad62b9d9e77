/*
 * Sends signed GET and POST requests through OkHttp and returns the status, body text and headers
 * as an ApiResponse. Each call builds its absolute URL from the signer plus an optional query,
 * asks Gm3V2Signer for headers over the method, that full URL and the exact body bytes, then adds
 * Accept, Content-Type and caller headers. The call runs synchronously through the Firebase
 * Performance Monitoring OkHttp wrapper. A process-wide instance is created by createInstance,
 * read by staticGet and staticPost, and torn down by destroyInstance, which cancels its calls and
 * closes idle connections.
 */
package com.fenvotor.game.sdklibrary.tools;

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

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Gm3JavaSdkClient {

    private static final int DEFAULT_CALL_TIMEOUT_MS = 30000;
    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String DEFAULT_ACCEPT = "application/json";
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    private static final String TAG = "GM3";

    /**
     * Built only by execute; a 4xx or 5xx status comes back here instead of being thrown, so
     * callers check isSuccess.
     */
    public static final class ApiResponse {
        private final int statusCode;
        private final String body;
        private final Map<String, List<String>> headers;

        private ApiResponse(final int statusCode, final String body, final Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            // A null body becomes empty, so getBody never returns null.
            this.body = body == null ? "" : body;
            this.headers = headers;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }


        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        /**
         * Only 2xx counts: 204 is a success, 304 is not.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }
    }

    /**
     * Built from the base URL, app code and secret; supplies the URL building and signature
     * headers every request uses.
     */
    private final Gm3V2Signer signer;
    /**
     * Configured once with the validated timeouts and shared by every call on this instance.
     */
    private final OkHttpClient httpClient;

    /**
     * Default timeouts: 15s connect / read / write, 30s call timeout.
     */
    public Gm3JavaSdkClient(final String baseUrl,
                            final String appCode,
                            final String appSecret) {
        this(baseUrl, appCode, appSecret, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, DEFAULT_CALL_TIMEOUT_MS, false);
    }

    /**
     * Write timeout equals the read timeout; call timeout is derived from connect + read.
     */
    public Gm3JavaSdkClient(final String baseUrl,
                            final String appCode,
                            final String appSecret,
                            final int connectTimeoutMs,
                            final int readTimeoutMs,
                            boolean debug) {
        this(baseUrl, appCode, appSecret, connectTimeoutMs, readTimeoutMs, readTimeoutMs, computeCallTimeoutMs(connectTimeoutMs, readTimeoutMs), debug);
    }

    public Gm3JavaSdkClient(final String baseUrl,
                            final String appCode,
                            final String appSecret,
                            final int connectTimeoutMs,
                            final int readTimeoutMs,
                            final int writeTimeoutMs,
                            final int callTimeoutMs,
                            boolean debug
    ) {
        // Each of the four timeouts must be positive; the check throws before the signer or client
        // is built.
        if (connectTimeoutMs <= 0) {
            throw new IllegalArgumentException("connectTimeoutMs must be > 0");
        }
        if (readTimeoutMs <= 0) {
            throw new IllegalArgumentException("readTimeoutMs must be > 0");
        }

        if (writeTimeoutMs <= 0) {
            throw new IllegalArgumentException("writeTimeoutMs must be > 0");
        }
        if (callTimeoutMs <= 0) {
            throw new IllegalArgumentException("callTimeoutMs must be > 0");
        }
        this.signer = new Gm3V2Signer(baseUrl, appCode, appSecret, debug);


        // fixme 跟进 httpClient 内的线程池设置情况，現均为默认设置得线程池
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * timeout becomes the connect timeout and callTimeout both read and write timeout, with the
     * call timeout computed from the two: 10000 and 20000 give connect 10000, read and write
     * 20000, call 30000. A second call replaces the instance without cancelling the old one's
     * calls.
     */
    public static synchronized void createInstance(final String baseUrl, final String appCode, final String appSecret, final int timeout, final int callTimeout, boolean debug) {
        ToolsLogUtils.i(TAG, "createInstance");
        mInstance = new Gm3JavaSdkClient(baseUrl, appCode, appSecret, timeout, callTimeout, callTimeout, computeCallTimeoutMs(timeout, callTimeout), debug);
    }

    public static synchronized void destroyInstance() {
        if (mInstance == null) {
            return;
        }
        // cancelAll makes in-flight calls on this client fail with an IOException and evictAll
        // closes idle pooled connections; the field is cleared last, after which static calls are
        // rejected.
        mInstance.httpClient.dispatcher().cancelAll();
        mInstance.httpClient.connectionPool().evictAll();
        mInstance = null;
    }

    private static int computeCallTimeoutMs(int connectTimeoutMs, int readTimeoutMs) {
        // Summed as long so two large ints cannot wrap, then held between 30000 and
        // Integer.MAX_VALUE: 5000 + 8000 = 13000 becomes 30000, while 20000 + 15000 stays 35000.
        long callTimeout = (long) connectTimeoutMs + readTimeoutMs;
        if (callTimeout < DEFAULT_CALL_TIMEOUT_MS) {
            callTimeout = DEFAULT_CALL_TIMEOUT_MS;
        }
        if (callTimeout > Integer.MAX_VALUE) {
            callTimeout = Integer.MAX_VALUE;
        }
        return (int) callTimeout;
    }


    public static ApiResponse staticGet(final String path,
                                        final String appKey,
                                        final String userSessionId,
                                        Map<String, String> extraQuery, Map<String, String> extraHeaders) throws IOException {
        // Read once from the volatile field so a concurrent destroyInstance cannot swap it
        // mid-call; a missing instance surfaces as IOException, like a network failure.
        final Gm3JavaSdkClient instance = mInstance;
        if (instance == null) {
            throw new IOException("GM3 client is not initialized");
        }
        // Null maps become empty before reaching get and execute.
        if (extraHeaders == null) {
            extraHeaders = Collections.emptyMap();
        }
        if (extraQuery == null) {
            extraQuery = Collections.emptyMap();
        }
        return instance.get(path, appKey, userSessionId, extraQuery, extraHeaders);
    }

    public static ApiResponse staticPost(final String path, final String jsonBody,
                                         final String appKey,
                                         final String userSessionId) throws IOException {

        final Gm3JavaSdkClient instance = mInstance;
        if (instance == null) {
            throw new IOException("GM3 client is not initialized");
        }

        // Always sends a JSON content type and no extra headers.
        return instance.post(path, jsonBody, "application/json; charset=utf-8", appKey, userSessionId, Collections.<String, String>emptyMap());
    }

    /**
     * Volatile so the instance set under the class lock is seen by static callers that read it
     * without locking.
     */
    private static volatile Gm3JavaSdkClient mInstance;

    public String getAppCode() {
        return signer.getAppCode();
    }

    public String getBaseUrl() {
        return signer.getBaseUrl();
    }

    public String buildUrl(final String path) {
        return signer.buildUrl(path);
    }

    /**
     * With a null or empty map the signer's URL is returned as is, without parsing; otherwise
     * pairs are appended and HttpUrl encodes them.
     */
    private String buildUrl(final String path, final Map<String, String> rawQuery) {
        final String absoluteUrl = buildUrl(path);
        if (rawQuery == null || rawQuery.isEmpty()) {
            return absoluteUrl;
        }

        // parse returns null for a URL it cannot read, e.g. one without an http or https scheme;
        // that becomes IllegalArgumentException.
        final HttpUrl parsed = HttpUrl.parse(absoluteUrl);
        if(parsed == null) {
            throw new IllegalArgumentException("Invalid url: " + absoluteUrl);
        }
        final HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> e : rawQuery.entrySet()) {
            final String name = e.getKey();
            final String value = e.getValue();
            // Blank names and null values are dropped; an empty-string value is still sent.
            if (isBlank(name) || value == null) {
                continue;
            }
            // addQueryParameter appends, so names equal after trimming both appear, in map order.
            builder.addQueryParameter(name.trim(), value);
        }
        return builder.build().toString();
    }

    public ApiResponse get(final String path,
                           final String appKey,
                           final String userSessionId) throws IOException {
        return get(path, appKey, userSessionId, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
    }

    public ApiResponse get(final String path,
                           final String appKey,
                           final String userSessionId,
                           final Map<String, String> rawQuery) throws IOException {
        return get(path, appKey, userSessionId, rawQuery, Collections.<String, String>emptyMap());
    }

    public ApiResponse get(final String path,
                           final String appKey,
                           final String userSessionId,
                           final Map<String, String> rawQuery,
                           final Map<String, String> extraHeaders) throws IOException {
        // GET signs an empty byte array and carries no content type.
        return execute("GET", path, new byte[0], null, appKey, userSessionId, rawQuery, extraHeaders);
    }

    public ApiResponse post(final String path,
                            final String jsonBody,
                            final String appKey,
                            final String userSessionId) throws IOException {
        return post(path, jsonBody, DEFAULT_CONTENT_TYPE, appKey, userSessionId, Collections.<String, String>emptyMap());
    }

    public ApiResponse post(final String path,
                            final String jsonBody,
                            final String contentType,
                            final String appKey,
                            final String userSessionId) throws IOException {
        return post(path, jsonBody, contentType, appKey, userSessionId, Collections.<String, String>emptyMap());
    }

    public ApiResponse post(final String path,
                            final String rawBody,
                            final String contentType,
                            final String appKey,
                            final String userSessionId,
                            final Map<String, String> extraHeaders) throws IOException {
        // Encoded once so the signed bytes and the sent bytes are the same array; a null body
        // sends zero bytes.
        final byte[] bodyBytes = rawBody == null ? new byte[0] : rawBody.getBytes(StandardCharsets.UTF_8);
        // A blank content type falls back to JSON with UTF-8.
        final String requestContentType = isBlank(contentType) ? DEFAULT_CONTENT_TYPE : contentType.trim();
        // POST passes an empty query map, so only what is in path reaches the URL's query.
        return execute("POST", path, bodyBytes, requestContentType, appKey, userSessionId, Collections.<String, String>emptyMap(), extraHeaders);
    }


    private ApiResponse execute(final String method,
                                final String path,
                                final byte[] bodyBytes,
                                final String requestContentType,
                                final String appKey,
                                final String userSessionId,
                                final Map<String, String> rawQuery,
                                final Map<String, String> extraHeaders) throws IOException {

        // Case and surrounding spaces are ignored; a null method becomes empty and is rejected.
        final String normalizedMethod = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!"GET".equals(normalizedMethod) && !"POST".equals(normalizedMethod)) {
            throw new IllegalArgumentException("Only GET/POST are supported");
        }

        // Built before signing because the signer receives the same full URL, query included, that
        // the request goes to.
        final String fullUrl = buildUrl(path, rawQuery);
        // Copied into a LinkedHashMap so the puts below keep insertion order and leave the
        // signer's map untouched.
        final Map<String, String> headers = new LinkedHashMap<>(
                signer.buildSignatureHeaders(normalizedMethod, fullUrl, bodyBytes, appKey, userSessionId));

        // Set after the signature headers and before the merge, so an extra header with the same
        // exact key replaces a signed or default value; keys differing only in case stay separate
        // entries.
        headers.put("Accept", DEFAULT_ACCEPT);
        if ("POST".equals(normalizedMethod)) {
            headers.put("Content-Type", requestContentType);
        }
        mergeHeaders(headers, extraHeaders);

        // addHeader appends, so each map entry becomes exactly one header line.
        final Request.Builder requestBuilder = new Request.Builder().url(fullUrl);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        if ("GET".equals(normalizedMethod)) {
            requestBuilder.get();
        } else {
            // parse yields null for a string it cannot read; the body then uses the JSON default
            // type.
            MediaType mediaType = MediaType.parse(requestContentType);
            if (mediaType == null) { mediaType = MediaType.parse(DEFAULT_CONTENT_TYPE); }
            requestBuilder.post(RequestBody.create(bodyBytes, mediaType));
        }

        // try-with-resources closes the response even if reading the body throws; the call blocks
        // the current thread until done or the call timeout fires.
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(requestBuilder.build()))) {
            final int statusCode = response.code();
            // The whole body is read into memory as text.
            final String rawText = response.body() != null ? response.body().string() : "";
            final Map<String, List<String>> responseHeaders = copyResponseHeaders(response.headers());
            return new ApiResponse(statusCode, rawText, responseHeaders);
        }
    }

    private static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Skips blank keys and null values, trims keys, and overwrites any entry with the same trimmed
     * key.
     */
    private static void mergeHeaders(final Map<String, String> target,
                                     final Map<String, String> extraHeaders) {
        if (extraHeaders == null || extraHeaders.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
            final String key = e.getKey();
            final String value = e.getValue();
            if (isBlank(key) || value == null) {
                continue;
            }
            target.put(key.trim(), value);
        }
    }

    /**
     * Copies into unmodifiable lists inside an unmodifiable map, so ApiResponse holders cannot
     * change them; an empty header set gives an empty map.
     */
    private static Map<String, List<String>> copyResponseHeaders(final Headers headers) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        if (headers == null || headers.size() == 0) {
            return Collections.unmodifiableMap(out);
        }

        // names gives each distinct name once and values collects every occurrence, so a repeated
        // header keeps all its values under one key.
        for(String key : headers.names()) {
            List<String> values = headers.values(key);
            out.put(key, Collections.unmodifiableList(new ArrayList<>(values)));
        }
        return Collections.unmodifiableMap(out);
    }
}

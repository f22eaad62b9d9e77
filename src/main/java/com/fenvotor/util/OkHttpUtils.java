/*
 * Holds one shared OkHttpClient, built once in the static initializer with 20-second connect and
 * read timeouts and an SSL socket factory based on the platform's default trust managers, and
 * offers static GET, POST and signed POST helpers over it. Each helper runs its call synchronously
 * through FirebasePerfOkHttpClient, closes the response with try-with-resources, throws
 * IOException for any status outside 200 to 299, and returns the body text or null. postWithSign
 * adds a Sign header holding lowercase hex HMAC-SHA256, keyed by the app secret, over the URL
 * path, the query and the Base64 of the whitespace-stripped body.
 */
package com.fenvotor.util;

import com.fenvotor.excption.GamemamaException;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import java.util.Base64;

public class OkHttpUtils {

    /**
     * A single client serves every call, so all requests share its connection pool and timeouts.
     */
    private static final OkHttpClient CLIENT;

    public static final String SIGN = "Sign";

    /**
     * Throwing here stops instances even through reflection; all members are static.
     */
    private OkHttpUtils() {
        throw new IllegalStateException("OkHttpUtils class");
    }

    static {
        // The cast further down needs the first default trust manager to be an X509TrustManager,
        // or class loading fails with ClassCastException.
        TrustManager[] managers = buildTrustManagers();
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, managers, new SecureRandom());
        } catch (Exception e) {
            // An exception in this static block fails class initialization, so the first use gets
            // ExceptionInInitializerError and later uses get NoClassDefFoundError.
            throw new GamemamaException(e);
        }
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        CLIENT = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) managers[0])
                .build();
    }

    private static Request addSignHeader(Request request, String json, String appSecretKey) throws NoSuchAlgorithmException, InvalidKeyException {

        // Whitespace inside JSON string values is stripped too, so a name "a b" is signed as "ab"
        // while the body itself is sent unchanged.
        String json_r = json.replaceAll("\\s+", "");

        String base64Encoded = new String(Base64.getEncoder().encode(json_r.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        // For the save call this gives "/api/Players/SaveV2?appid=wode&uid=0" followed by the
        // Base64 text; with no query, no "?" is added, as in
        // "/api/Rank/ConfirmLeaderboardSettlementRecords" plus Base64.
        String query = request.url().url().getQuery();
        String queryString = query == null || query.isEmpty() ? "" : "?" + query;
        // signed content: path + query + Base64 of the whitespace-stripped body
        String str = request.url().url().getPath() + queryString + base64Encoded;
        byte[] secretKeyBytes = appSecretKey.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, "HmacSHA256");

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);

        // HMAC-SHA256 yields 32 bytes, which become 64 hex characters.
        byte[] signatureBytes = mac.doFinal(str.getBytes(StandardCharsets.UTF_8));

        // toHexString writes uppercase digits, so lowercasing here fixes the header to lowercase
        // hex.
        String signature = toHexString(signatureBytes).replace("-", "").toLowerCase();

        // newBuilder makes a copy, so the returned request carries the header and the original
        // stays without it.
        return request.newBuilder().addHeader(SIGN, signature).build();
    }

    public static String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // The body is read inside the try block because closing the response frees its connection
        // and body.
        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return response.body() != null ? response.body().string() : null;
        }
    }

    public static String post(String url, String params) throws IOException {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), params);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return response.body() != null ? response.body().string() : null;
        }
    }

    public static String postWithSign(String url, String json, String appSecretKey) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // The signature is built from the same json string used for the body and from the URL
        // after OkHttp has parsed it.
        request = addSignHeader(request, json, appSecretKey);

        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return response.body() != null ? response.body().string() : null;
        }
    }

    private static String toHexString(byte[] bytes) {

        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as FF.
            stringBuilder.append(String.format("%02X", b & 0xFF));
        }

        return stringBuilder.toString();
    }

    private static TrustManager[] buildTrustManagers() {
        // platform default trust store
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new GamemamaException(e);
        }
    }
}

/*
 * Sends blocking HTTP GET and JSON POST requests through one shared OkHttpClient and returns the
 * response body as a string, throwing IOException for any non-2xx status. The client is built once
 * in the static initializer, with an SSL socket factory backed by the platform's default trust
 * managers. postWithSign also computes an HMAC-SHA256 over the URL path, query and encoded body
 * with a secret supplied by the caller, and sends the lowercase hex result in a "Sign" header.
 * Every call goes through FirebasePerfOkHttpClient.execute, so it blocks the calling thread until
 * the response arrives.
 */
package com.fenvotor.game.sdklibrary.util;

import codec.BodyEncoder;

import com.fenvotor.game.sdklibrary.excption.GamemamaException;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import http.RequestContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    /**
     * Header name under which addSignHeader stores the signature.
     */
    public static final String SIGN = "Sign";
    /**
     * Built once in the static block and shared by every request; a GamemamaException thrown there
     * makes the class fail to initialize, so none of its methods can be used afterwards.
     */
    private static  final  OkHttpClient CLIENT;
    private OkHttpUtils() {
        throw new IllegalStateException("OkHttpUtils class");
    }

    static {
        TrustManager[] trustManagers = buildTrustManagers();
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null,  trustManagers,  new SecureRandom());
        } catch (Exception e) {
            throw new GamemamaException(e);
        }
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // The cast assumes the first trust manager from the default factory is an
        // X509TrustManager; the same array goes to the SSLContext, so the socket factory and
        // OkHttp's trust manager agree.
        CLIENT = new OkHttpClient.Builder().e(20, TimeUnit.SECONDS).S(20, TimeUnit.SECONDS).sslSocketFactory(sslSocketFactory,
                (X509TrustManager) trustManagers[0]).build();

    }

    /**
     * Whitespace is removed only for signing, and the request keeps the original json, so the
     * server must strip whitespace the same way to recompute the signature. The signed text is the
     * URL path, then "?query" when the query is non-empty, then the encoded body; for path "/pay"
     * and query "a=1" the prefix is "/pay?a=1". An empty appSecret makes SecretKeySpec throw
     * IllegalArgumentException. A new Request is returned.
     */
    private static Request addSignHeader(Request request, String bodyString, String appSecret) throws NoSuchAlgorithmException, InvalidKeyException {
        //去空格
        bodyString = bodyString.replaceAll("\\s+","");
        String base64 = new String(BodyEncoder.encode(bodyString.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);

        //拼接字符串 路径 + 查询串 + 编码后的正文
        String query = request.url().r().getQuery();
        String q=(query!=null&&!query.isEmpty()? ("?"+query):"");
        base64 = request.url().r().getPath() + q + base64;
        //HmacSHA256加密转十六进制小写
        byte[] byteKey = appSecret.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec signKey = new SecretKeySpec(byteKey, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signKey);
        String result = toHexString(mac.doFinal(base64.getBytes(StandardCharsets.UTF_8))).replace("-", "").toLowerCase();
        return request.newBuilder().a(SIGN,result).build();
    }

    /**
     * Initializing with a null KeyStore makes the factory use the platform's default trusted
     * certificates.
     */
    private static TrustManager[] buildTrustManagers() {
        //使用系统默认的证书校验
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new GamemamaException(e);
        }
    }


    /**
     * The response is closed by try-with-resources after the body is read. A null body gives null,
     * and any status outside 200–299 throws IOException whose message includes the response.
     */
    public static String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            return  response.body()==null?null: response.body().string();
        }
    }

    /**
     * Same contract as get; json is sent as the body with a UTF-8 JSON content type.
     */
    public static String post(String url, String json) throws IOException {
            RequestContent body = RequestContent.create(
                MediaType.f("application/json; charset=utf-8"),
                json
        );
        Request request = new Request.Builder()
                .url(url)
                .q(body)
                .build();
        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            return  response.body()==null?null: response.body().string();
        }
    }

    public static String postWithSign(String url, String json, String secret) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        RequestContent body = RequestContent.create(
                MediaType.f("application/json; charset=utf-8"),
                json
        );
        Request request = new Request.Builder()
                .url(url)
                .q(body)
                .build();
        // The signature is computed from json, the same text placed in the body, and is attached
        // before the call is made.
        request = OkHttpUtils.addSignHeader(request, json, secret);
        try (Response response = FirebasePerfOkHttpClient.execute(CLIENT.newCall(request))) {
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            return  response.body()==null?null: response.body().string();
        }
    }

    /**
     * Each byte is masked to 0–255 and printed as two uppercase hex digits, so byte -1 becomes
     * "FF" and a 32-byte HMAC yields 64 characters.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (byte aByte : bytes) {
            stmp = String.format("%02X", (int) aByte & 0XFF);
            hs.append(stmp);
        }
        return hs.toString();
    }
}

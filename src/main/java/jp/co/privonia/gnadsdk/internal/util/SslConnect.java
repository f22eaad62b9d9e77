package jp.co.privonia.gnadsdk.internal.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS set-up for connections to the SDK's development servers: a TLS 1.2 context with the
 * platform's trust store (certificates and host names are still checked).
 */
public class SslConnect {

    public static HttpsURLConnection getDevConnect(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        return connection;
    }
}

/*
 * Stand-in for the GN ad server, in memory, on 127.0.0.1 (ephemeral port) over HTTPS with the
 * self-signed localhost certificate gn-localhost.p12 beside this file. Under the path of
 * zoneInfoUrl() it answers zone-info requests ({"zones":[..]}) and, for requests carrying
 * "yield", banner requests ({"ads":[..]}); /imp counts impressions; /androidCrashReport takes
 * crash logs (200 for JSON, 400 otherwise). The zones and banners are the ones put in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GNAdServer {

    public static final String KEYSTORE = "stubs/standin/gn-localhost.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String ZONE_INFO_PATH = "/yie/ld/sm";

    private final HttpsServer server;
    private final Map<String, JSONObject> zones = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private final Map<String, JSONArray> banners = Collections.synchronizedMap(new HashMap<String, JSONArray>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> crashLogs = Collections.synchronizedList(new ArrayList<String>());
    private int zoneInfoFailures;

    private GNAdServer(HttpsServer server) {
        this.server = server;
    }

    public static GNAdServer start() throws Exception {
        KeyStore keyStore = loadKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.setExecutor(Executors.newCachedThreadPool());
        final GNAdServer gnAdServer = new GNAdServer(https);
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                gnAdServer.handle(exchange);
            }
        });
        https.start();
        return gnAdServer;
    }

    /**
     * A TLS context that trusts the stand-in's certificate, for the process that talks to it.
     */
    public static SSLContext clientContext() throws Exception {
        KeyStore keyStore = loadKeyStore();
        Certificate certificate = keyStore.getCertificate("localhost");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("gn-standin", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL the SDK's test mode points at (GNAdSDK.TestSdkBaseUrl). */
    public String zoneInfoUrl() {
        return base() + ZONE_INFO_PATH;
    }

    public String impUrl(String name) {
        return base() + "/imp?n=" + name;
    }

    public String crashLogUrl() {
        return base() + "/androidCrashReport";
    }

    /** Zone info of a zone: {"zoneid":..,"zone_type":..,"mediation_adnws":[..],..}. */
    public void putZone(String zoneId, JSONObject zone) {
        zones.put(zoneId, zone);
    }

    /** Banner ads of a zone: [{"cycle":..,"browser_type":..,"js_tag":..,"detectblank":..},..]. */
    public void putBanners(String zoneId, JSONArray ads) {
        banners.put(zoneId, ads);
    }

    /** The next that many zone-info requests answer HTTP 500. */
    public synchronized void failZoneInfo(int times) {
        zoneInfoFailures = times;
    }

    /** "METHOD path?query" of every request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<String> crashLogs() {
        synchronized (crashLogs) {
            return new ArrayList<>(crashLogs);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        Map<String, String> params = parseQuery(query);
        if (path.equals(ZONE_INFO_PATH) && params.containsKey("yield")) {
            JSONArray ads = banners.get(params.get("zoneid"));
            respond(exchange, 200, "{\"ads\":" + (ads != null ? ads : new JSONArray()) + "}");
        } else if (path.equals(ZONE_INFO_PATH)) {
            synchronized (this) {
                if (zoneInfoFailures > 0) {
                    zoneInfoFailures--;
                    respond(exchange, 500, "");
                    return;
                }
            }
            JSONObject zone = zones.get(params.get("zoneid"));
            respond(exchange, 200, "{\"zones\":[" + (zone != null ? zone : "") + "]}");
        } else if (path.equals("/imp")) {
            respond(exchange, 200, "ok");
        } else if (path.equals("/androidCrashReport") && "POST".equals(exchange.getRequestMethod())) {
            String body = readBody(exchange.getRequestBody());
            try {
                new JSONObject(body);
                crashLogs.add(body);
                respond(exchange, 200, "ok");
            } catch (Exception e) {
                respond(exchange, 400, "bad log");
            }
        } else {
            respond(exchange, 404, "");
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}

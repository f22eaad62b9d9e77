/*
 * Stand-in for SoltaLin's config API (BuildConfig.CONFIG_API_URL): a plain HTTP server on 127.0.0.1
 * that answers GET /get/config?ad_unit_id=<SoltaLin unit> with {"ad_unit_id": "<GMA unit>"} from an
 * in-memory table, and 404 for a unit it doesn't know.
 */
package net.soltalin.configapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigApiServer {
    public static final String PATH = "/get/config";

    private final Map<String, String> adUnits = new ConcurrentHashMap<>();
    private final HttpServer server;

    private ConfigApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 with an ephemeral port. */
    public static ConfigApiServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final ConfigApiServer api = new ConfigApiServer(server);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                api.answer(exchange);
            }
        });
        server.start();
        return api;
    }

    /** Serves the SoltaLin ad unit from the given GMA ad unit. */
    public ConfigApiServer put(String soltaLinAdUnitId, String gmaAdUnitId) {
        adUnits.put(soltaLinAdUnitId, gmaAdUnitId);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String adUnitId = queryParameter(exchange.getRequestURI().getRawQuery(), "ad_unit_id");
        String gmaAdUnitId = adUnitId == null ? null : adUnits.get(adUnitId);
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body.put("error", "method not allowed");
            } else if (gmaAdUnitId == null) {
                status = 404;
                body.put("error", "unknown ad unit: " + adUnitId);
            } else {
                body.put("ad_unit_id", gmaAdUnitId);
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}

/*
 * Stand-in for the map SDK's cloud server (not to be had), on loopback, answering from its own
 * places: GET /geosearch/v3/local?q= (places whose title holds q), /geosearch/v3/detail/<uid>,
 * /cloudrgc/v1?location=<lat>,<lng> (the nearest place's address; needs the signed-in token).
 * Every request must carry sign = MD5 of the query before it; status 0 is success. Another path
 * answers HTTP 404.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.platform.comjni.util.AppMD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CloudServer implements AutoCloseable {
    private static final Object[][] PLACES = {
            {"1001", "昆明火车站", "云南省昆明市官渡区北京路", 102.722, 25.018},
            {"1002", "翠湖公园", "云南省昆明市五华区翠湖南路67号", 102.704, 25.050},
            {"1003", "昆明长水国际机场", "云南省昆明市官渡区长水村", 102.929, 25.101},
            {"1004", "云南省第一人民医院", "云南省昆明市西山区金碧路157号", 102.701, 25.032},
    };
    private final HttpServer server;
    private final String token;
    /** The raw query of the last request. */
    public volatile String lastQuery;

    public CloudServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static JSONObject place(Object[] p) throws JSONException {
        return new JSONObject().put("uid", p[0]).put("title", p[1]).put("address", p[2])
                .put("location", new JSONArray().put(p[3]).put(p[4]));
    }

    private JSONObject answer(String path, String query) throws JSONException {
        int at = query.lastIndexOf("&sign=");
        if (at < 0 || !AppMD5.getSignMD5String(query.substring(0, at)).equals(query.substring(at + 6))) {
            return new JSONObject().put("status", 211).put("message", "sign error");
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query.substring(0, at).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject().put("status", 0).put("message", "ok");
        if (path.equals("/geosearch/v3/local")) {
            JSONArray contents = new JSONArray();
            for (Object[] p : PLACES) {
                if (((String) p[1]).contains(params.getOrDefault("q", ""))) contents.put(place(p));
            }
            return reply.put("total", contents.length()).put("size", contents.length()).put("contents", contents);
        }
        if (path.startsWith("/geosearch/v3/detail/")) {
            for (Object[] p : PLACES) {
                if (path.endsWith("/" + p[0])) return reply.put("content", place(p));
            }
            return new JSONObject().put("status", 2).put("message", "no such place");
        }
        // reverse geocoding
        if (!token.equals(params.get("token"))) return new JSONObject().put("status", 302).put("message", "token invalid");
        String[] latLng = params.getOrDefault("location", "").split(",");
        if (latLng.length != 2) return new JSONObject().put("status", 2).put("message", "location required");
        double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
        // Reverse geocoding here only picks whichever of the four fixed places lies closest by
        // flat degree distance, so any point, however far off, gets one of their addresses, unlike
        // the real service, which describes the location itself.
        Object[] nearest = PLACES[0];
        for (Object[] p : PLACES) {
            if (distance(p, lat, lng) < distance(nearest, lat, lng)) nearest = p;
        }
        return reply.put("result", new JSONObject().put("formatted_address", nearest[2])
                .put("pois", new JSONArray().put(place(nearest))));
    }

    private static double distance(Object[] p, double lat, double lng) {
        return Math.hypot((double) p[4] - lat, (double) p[3] - lng);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            lastQuery = query;
            if (!path.startsWith("/geosearch/v3/") && !path.equals("/cloudrgc/v1") || query == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            try {
                body = answer(path, query).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

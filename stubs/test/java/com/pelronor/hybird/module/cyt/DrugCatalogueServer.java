/*
 * Stand-in for the drug catalogue server (not to be had), on loopback. POST /cyt/kf01 with
 * URL-encoded fields answers 200 with the number of records on the first line, then one kf01 record
 * as JSON per line, from its own data file (cyt/kf01.jsonl), newer than the posted maxDate (all when
 * none is posted). A malformed maxDate answers 400, another method 405, another path 404.
 */
package com.pelronor.hybird.module.cyt;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DrugCatalogueServer implements AutoCloseable {
    public static final String PATH = "/cyt/kf01";
    private final HttpServer server;
    public final List<String> records = new ArrayList<>();
    /** The form fields of the last request. */
    public volatile Map<String, String> lastForm;

    public DrugCatalogueServer(int port) throws IOException {
        try (BufferedReader data = new BufferedReader(new InputStreamReader(
                DrugCatalogueServer.class.getResourceAsStream("/cyt/kf01.jsonl"), StandardCharsets.UTF_8))) {
            records.addAll(data.lines().filter(l -> !l.isBlank()).collect(Collectors.toList()));
        }
        // Listens on loopback only at the given port (0 lets the system pick one), unlike the real
        // server's address, so the app must be pointed at url().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            lastForm = form;
            String since = form.getOrDefault("maxDate", "");
            if (!since.isEmpty() && !since.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                reply(exchange, 400, "bad maxDate");
                return;
            }
            List<String> newer = new ArrayList<>();
            for (String record : records) {
                String date = JsonParser.parseString(record).getAsJsonObject().get("aae035").getAsString();
                if (date.compareTo(since) > 0) newer.add(record);
            }
            StringBuilder out = new StringBuilder().append(newer.size()).append('\n');
            for (String record : newer) out.append(record).append('\n');
            reply(exchange, 200, out.toString());
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

/*
 * Runs CytModule's setup, download, getMaxDate, query, updateHot and clearAll through an
 * EngineHost against a local DrugCatalogueServer and checks the JSON replies. setup must come
 * first to point the module at the server; each test gets a new server and a new host. query
 * collects each returned row's ake001 value so orderings and filters can be compared as plain
 * lists.
 */
package com.pelronor.hybird.module.cyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelronor.hybird.md.engine.EngineHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CytModuleTest {
    private DrugCatalogueServer server;
    private EngineHost host;
    private CytModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        server = new DrugCatalogueServer(0);
        host = new EngineHost();
        module = host.create(CytModule.class);
        assertEquals("{}", call("setup", "{\"url\":\"" + server.url() + "\"}")[1]);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String[] call(String method, String json) throws Exception {
        return host.await(host.call(module, method, json), 5000);
    }

    /** ake001 codes of a query's rows, in order. */
    private List<String> query(String json) throws Exception {
        JsonArray rows = JsonParser.parseString(call("query", json)[1]).getAsJsonObject().getAsJsonArray("data");
        List<String> codes = new ArrayList<>();
        for (JsonElement row : rows) codes.add(row.getAsJsonObject().get("ake001").getAsString());
        return codes;
    }

    @Test
    public void downloadAllThenNewerThanMaxDate() throws Exception {
        // Before any download the maximum date is the floor value; after the full download of 7
        // rows it is the newest row's date.
        assertEquals("{\"maxDate\":\"2000-01-01 00:00:00\"}", call("getMaxDate", "{}")[1]);
        assertEquals("{\"count\":\"7\"}", call("download", "{}")[1]);
        assertEquals("{\"maxDate\":\"2025-02-28 13:10:00\"}", call("getMaxDate", "{}")[1]);
        // The given maxDate is sent to the server as a form field, and only the 2 newer rows come
        // back.
        assertEquals("{\"count\":\"2\"}", call("download", "{\"maxDate\":\"2025-01-01 00:00:00\"}")[1]);
        assertEquals("2025-01-01 00:00:00", server.lastForm.get("maxDate"));
        // bke017 0 with a limit of 100 returns all 7 rows, more than the 5 the default filter
        // keeps.
        assertEquals(7, query("{\"bke017\":\"0\",\"limit\":\"100\"}").size());
        // another call answered while a download runs closes its dialog; the download still completes
        call("clearAll", "{}");
        // The download is started without waiting for it, and getMaxDate is sent while it runs.
        String id = host.call(module, "download", "{}");
        host.call(module, "getMaxDate", "{}");
        assertEquals("{\"count\":\"7\"}", host.await(id, 5000)[1]);
    }

    @Test
    public void queryFiltersSearchesAndLimits() throws Exception {
        call("download", "{}");
        // bke131 0 drops rows without a box price (blank or zero), sorted by pinyin
        assertEquals(List.of("X-001", "X-002", "X-003", "X-007", "X-005"), query("{}"));
        // bke131 1 drops rows without a unit price
        assertEquals(List.of("X-001", "X-003", "X-007", "X-005", "X-004"), query("{\"bke131\":\"1\"}"));
        // the limit counts kept rows
        assertEquals(List.of("X-001", "X-002"), query("{\"limit\":\"2\"}"));
        // letters and digits search the pinyin, anything else the name
        assertEquals(List.of("X-001", "X-002"), query("{\"searchKey\":\"amx\"}"));
        // The search key here is Chinese text, so it is matched against the name, not the pinyin.
        assertEquals(List.of("X-002", "X-007"), query("{\"searchKey\":\"颗粒\"}"));
    }

    @Test
    public void hotDrugSortsFirstAndKeepsItsMarkAcrossDownloads() throws Exception {
        call("download", "{}");
        // A pinyin search finds the row, and its id is what updateHot takes.
        JsonArray rows = JsonParser.parseString(call("query", "{\"searchKey\":\"FFGCP\"}")[1])
                .getAsJsonObject().getAsJsonArray("data");
        String id = rows.get(0).getAsJsonObject().get("id").getAsString();
        assertEquals("{}", call("updateHot", "{\"id\":\"" + id + "\"}")[1]);
        assertEquals("X-005", query("{}").get(0));
        // A second full download replaces the rows, yet the hot mark stays and the row still sorts
        // first.
        call("download", "{}");
        assertEquals("X-005", query("{}").get(0));
        assertEquals("{}", call("clearAll", "{}")[1]);
        assertTrue(query("{\"bke017\":\"0\"}").isEmpty());
    }

    @Test
    public void serverErrorsAndBadReplies() throws Exception {
        String failed = "{\"message\":\"程序执行错误！\"}";
        // A maxDate the server cannot parse ends in the module's generic failure message.
        assertEquals(failed, call("download", "{\"maxDate\":\"yesterday\"}")[2]);
        // A second local server that answers 200 with text that is not one JSON object, to check
        // the module's handling of a bad reply.
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            byte[] body = "lots\n{}\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        text.start();
        try {
            call("setup", "{\"url\":\"http://127.0.0.1:" + text.getAddress().getPort() + "/\"}");
            assertEquals(failed, call("download", "{}")[2]);
            call("setup", "{\"url\":\"\"}"); // an empty url keeps the last one
            assertEquals(failed, call("download", "{}")[2]);
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // open.
            text.stop(0);
        }
    }
}

/* Stand-in for the hybrid app engine (not to be had): JSON through Gson. */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class MDGsonUtil {
    private static final MDGsonUtil INSTANCE = new MDGsonUtil();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static MDGsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** The top-level members of a JSON object as text: strings as they are, anything else as its JSON. */
    public static Map<String, String> jsonToMap(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (MDTextUtil.isEmpty(json)) return map;
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}

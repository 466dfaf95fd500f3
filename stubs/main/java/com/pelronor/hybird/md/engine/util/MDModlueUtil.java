/*
 * Stand-in for the hybrid app engine (not to be had): module settings, logging and the paths of the
 * web-app files bundled with the app (wgt://name is the asset wgt/name).
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MDModlueUtil {
    private static final String TAG = "MDEngine";
    /** The engine's settings file in the app's assets: one entry per module. */
    public static final String CONFIG_FILE = "md_config.json";
    private static final String WGT = "wgt://";
    private static final String ASSET = "file:///android_asset/";

    /** The module's settings entry as JSON text, or null when the file has none. */
    public static String getThirdConfigInfo(String name, Context context) {
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
            JsonElement entry = JsonParser.parseReader(reader).getAsJsonObject().get(name);
            return entry == null ? null : entry.toString();
        } catch (IOException e) {
            Log.e(TAG, "getThirdConfigInfo: " + CONFIG_FILE, e);
            return null;
        }
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static String getRealWgtPath(String path) {
        return path.startsWith(WGT) ? ASSET + "wgt/" + path.substring(WGT.length()) : path;
    }

    public static InputStream getPathStream(String path, Context context) throws IOException {
        String real = getRealWgtPath(path);
        if (real.startsWith(ASSET)) {
            return context.getAssets().open(real.substring(ASSET.length()));
        }
        return new FileInputStream(real);
    }
}

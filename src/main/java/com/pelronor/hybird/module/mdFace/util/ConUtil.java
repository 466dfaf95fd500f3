/*
 * Returns a per-install random identifier: the first call creates a UUID and saves it under key
 * uuid in the private mdFace preferences, and later calls return the saved value until app data is
 * cleared.
 */
package com.pelronor.hybird.module.mdFace.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ConUtil {
    /**
     * 本机标识：首次生成后保存在应用的SharedPreferences中，之后保持不变
     */
    public static String getUUIDString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mdFace", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}

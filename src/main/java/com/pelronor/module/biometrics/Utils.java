/*
 * Trims a string, or returns the given fallback when it is null or blank.
 */
package com.pelronor.module.biometrics;

public class Utils {
    private Utils() {
    }

    public static String ifBlank(String str, String current) {
        return str == null || str.trim().isEmpty() ? current : str.trim();
    }
}

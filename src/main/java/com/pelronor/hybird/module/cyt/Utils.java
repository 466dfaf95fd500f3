/*
 * Provides small string helpers used by CytModule for default values, search-key checks and
 * numeric filtering.
 */
package com.pelronor.hybird.module.cyt;

import java.math.BigDecimal;

public class Utils {

    private Utils() {

    }

    private static final String DIGITS_OR_LETTERS_PATTERN = "^[0-9A-Za-z]+$";

    public static String ifEmpty(String str, String defValue) {
        return str == null || str.isEmpty() ? defValue : str;
    }

    /**
     * Returns the trimmed value: "  25 " gives "25", while null or "   " gives defValue.
     */
    public static String ifBlank(String str, String defValue) {
        return str == null || str.trim().isEmpty() ? defValue : str.trim();
    }

    public static boolean isDigitsOrLetters(String str) {
        // The whole string must be ASCII letters or digits; an empty string does not match.
        return str.matches(DIGITS_OR_LETTERS_PATTERN);
    }

    public static <T> T ifNull(T obj, T defaultObj) {
        return obj == null ? defaultObj : obj;
    }

    /**
     * 判断字符串转成数字是否为0
     */
    public static boolean isZero(String str) {
        // 为null、为空、为"null"字符串或数值为0
        return str == null || "".equals(str) || "null".equals(str) || (new BigDecimal(str)).compareTo(BigDecimal.ZERO) == 0;
    }

}

/*
 * Formats an int as a fixed-width upper-case hex field: toHex(10, 4) gives 000A and toHex(0x12345,
 * 4) keeps the low digits, 2345.
 */
package com.alrilor.x8.ble.lib.util;

public class HexUtil {
	/**
	 * 整数转为固定位数的十六进制字符串（大写，高位补0，超出位数取低位）
	 */
	public static String toHex(int value, int width) {
		String hex = Integer.toHexString(value).toUpperCase();
		while (hex.length() < width) {
			hex = "0" + hex;
		}
		return hex.substring(hex.length() - width);
	}
}

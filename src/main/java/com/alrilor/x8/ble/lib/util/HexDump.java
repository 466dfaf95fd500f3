/*
 * Converts between byte arrays and upper-case hex text with no separators, two characters per
 * byte.
 */
package com.alrilor.x8.ble.lib.util;

/**
 * 字节数组与十六进制字符串（大写、无分隔）互转
 */
public class HexDump {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] array) {
		return toHexString(array, 0, array.length);
	}

	public static String toHexString(byte[] array, int offset, int length) {
		char[] buf = new char[length * 2];
		for (int i = 0; i < length; i++) {
			byte b = array[offset + i];
			// The mask after the shift removes sign extension, so byte 0xA5 gives A and then 5,
			// not F.
			buf[i * 2] = HEX_DIGITS[(b >>> 4) & 0x0F];
			buf[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
		}
		return new String(buf);
	}

	public static byte[] hexStringToByteArray(String hexString) {
		// A trailing odd character is ignored, lower case is accepted, and non-hex input throws
		// NumberFormatException.
		byte[] buffer = new byte[hexString.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}
}

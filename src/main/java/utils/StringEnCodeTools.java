/*
 * Converts hex text to bytes, and bytes to upper-case hex text.
 */
package utils;

/**
 * 十六进制字符串与字节数组转换
 */
public class StringEnCodeTools {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte[] hexStringToBytes(String hex) {
		// A trailing odd character is dropped, and pairs that are not hex throw
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * BCD码转为十六进制字符串
	 */
	public static String bcd2Str(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives its two nibbles as digits, so 0x12 0x3A gives 123A.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}

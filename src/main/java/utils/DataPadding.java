/*
 * Pads a hex string to a multiple of eight bytes, that is sixteen characters at two characters per
 * byte: 0102 becomes 0102800000000000.
 */
package utils;

/**
 * 数据填充（十六进制字符串）
 */
public class DataPadding {
	public enum PaddingModel {
		/**
		 * 数据后补80，再补00至8字节的倍数（数据已是8字节倍数时补一整块）
		 */
		PADDING80,

		/**
		 * 数据不是8字节倍数时补80，再补00至8字节的倍数；已是倍数时不填充
		 */
		PADDINGMultiple80
	}

	public static String padding(String data, PaddingModel model) {
		// Empty input counts as a multiple here and comes back unchanged, whereas PADDING80 turns
		// it into 8000000000000000.
		if (model == PaddingModel.PADDINGMultiple80 && data.length() % 16 == 0)
			return data;

		StringBuilder sb = new StringBuilder(data).append("80");
		while (sb.length() % 16 != 0) {
			sb.append("00");
		}
		return sb.toString();
	}
}

/*
 * Lists the two key byte lengths, 8 and 24, which callers read through getLength.
 */
package utils;

/**
 * 密钥长度：KEY8 单DES，KEY24 3DES
 */
public enum KeyGenerateType {
	KEY8(8),
	KEY24(24);

	private final int length;

	KeyGenerateType(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}

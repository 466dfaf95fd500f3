package utils;

/**
 * 密钥生成
 */
public class KeyOfFactory {
	/**
	 * 十六进制密钥按类型生成密钥字节，16字节密钥扩展为24字节（K1 K2 K1）
	 * @param hexKey 十六进制密钥
	 * @param type 密钥长度
	 * @return 密钥
	 */
	public static byte[] makeKey(String hexKey, KeyGenerateType type) {
		byte[] src = StringEnCodeTools.hexStringToBytes(hexKey);
		byte[] key = new byte[type.getLength()];
		for (int i = 0; i < key.length; i++) {
			key[i] = src[i % src.length];
		}
		return key;
	}
}

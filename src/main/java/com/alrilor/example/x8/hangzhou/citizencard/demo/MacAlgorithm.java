/*
 * Computes an 8-byte MAC over hex-string data with a 16-byte key split into left and right DES
 * halves. Blocks are chained by XOR starting from the IV, each encrypted with single DES under the
 * left half. FULLMAC applies decrypt-right then encrypt-left to every block, which is two-key 3DES
 * per block; COMMANDMAC applies it only once, after the last block. The MAC is returned as a
 * string produced by bcd2Str.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import utils.DataPadding;
import utils.StringEnCodeTools;

public class MacAlgorithm {
	public enum MacType {
		/**
		 * 只对最后一块做3DES运算，数据后补8字节80填充块
		 */
		COMMANDMAC,
		
		/**
		 * 每一块都做3DES运算，数据按80填充
		 */
		FULLMAC
	}
	
	/**
	 * 单字节数据异或运算
	 * @param src0
	 * @param src1
	 * @return
	 */
	public static byte byteXOR(byte src0, byte src1) {
		// Masking with 0xFF leaves the low 8 bits unchanged; the XOR is cast back to a byte.
		return (byte) ((src0 & 0xFF) ^ (src1 & 0xFF));
	}
	
	/**
	 * 两个字节数组异或运算，长度不同时返回null
	 * @param src0
	 * @param src1
	 * @return
	 */
	public static byte[] bytesXOR(byte[] src0, byte[] src1) {
		// In mac both arrays are always 8 bytes, so the null branch is not reached there.
		int length = src0.length;
		if (length != src1.length) 
			return null;
		
		byte[] bytes = new byte[length];
		for (int i=0; i<length; i++) {
			bytes[i] = byteXOR(src0[i], src1[i]); 
		}
		return bytes;
	}
	
	/**
	 * Appended as one whole extra block in COMMANDMAC: 0x80 followed by seven zero bytes.
	 */
	private static final byte[] PAD80 = new byte[]{(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
	/**
	 * 计算MAC
	 * @param data 原始需加密数据
	 * @param key 加密密钥
	 * @param ivInitKey 初始向量
	 * @param type 模式
	 * @return MAC字符串
	 */
	public String mac(String data, String key, String ivInitKey, MacType type) throws Exception {

		if (null == data || data.length() <= 0) 
			throw new Exception("Input data is null or empty");
		
		if (null == key) 
			throw new Exception("key is null");
		
		// The key is hex text, so 32 characters make 16 bytes: 8 for the left DES key and 8 for
		// the right.
		if (key.length() != 32) 
			throw new Exception("key length is not 16 byte");
		
		byte[] ivInitKeyData = null;
		if (null == ivInitKey) {
			// A null IV means an all-zero starting block; a non-null IV must be 16 hex characters,
			// which is 8 bytes.
			ivInitKeyData = new byte[8];
		} else if (ivInitKey.length() != 16){
			throw new Exception("ivInitKey length is not 8 byte");
		} else {
			ivInitKeyData = StringEnCodeTools.hexStringToBytes(ivInitKey);
		}
		
		byte[] macBlockData = null;
		if (type == MacType.FULLMAC) {
			macBlockData = StringEnCodeTools.hexStringToBytes(DataPadding.
					padding(data, DataPadding.PaddingModel.PADDING80));
		} else {
			// COMMANDMAC expects data that is already a whole number of 8-byte blocks, since the
			// pad is appended straight after it. Example: 8 data bytes become 16 bytes, which is
			// two blocks.
			byte[] tempData = StringEnCodeTools.hexStringToBytes(data);
			macBlockData = new byte[tempData.length + 8];
			System.arraycopy(tempData, 0, macBlockData, 0, tempData.length);
			System.arraycopy(PAD80, 0, macBlockData, tempData.length, PAD80.length);
		}
				
		byte[] keyData = StringEnCodeTools.hexStringToBytes(key);
		byte[] macLeftKey = new byte[8];
		byte[] macRightKey = new byte[8];
		System.arraycopy(keyData, 0, macLeftKey, 0, 8);
		System.arraycopy(keyData, 8, macRightKey, 0, 8);
		
		// Integer division processes only whole blocks; any trailing partial block would be
		// dropped.
		int macBlockNum = macBlockData.length/8;
		byte[] temp = new byte[8]; // 临时缓存（当前数据块）
		byte[] mac = new byte[8]; //计算的MacData
		
		DesAlgorithm macLeft = new DesAlgorithm(DesAlgorithm.DES_ECB, DesAlgorithm.DES);
		macLeft.initKey(macLeftKey);
		DesAlgorithm macRight = new DesAlgorithm(DesAlgorithm.DES_ECB, DesAlgorithm.DES);
		macRight.initKey(macRightKey);
		// The chain value starts as the IV.
		System.arraycopy(ivInitKeyData, 0, mac, 0, 8);
		
		int offset = 0;
		for (int i = 0; i < macBlockNum; i++) {
			System.arraycopy(macBlockData, offset, temp, 0, 8);
			// Each data block is XORed into the running value before it is encrypted.
			System.arraycopy(bytesXOR(mac, temp), 0, mac, 0, 8);
			offset += 8;
			
			System.arraycopy(macLeft.encrypt(mac, null), 0, mac, 0, 8);
			
			if (type == MacType.FULLMAC) {
				// For FULLMAC each block ends as E_left(D_right(E_left(x))).
				System.arraycopy(macRight.decrypt(mac, null), 0, mac, 0, 8);
				System.arraycopy(macLeft.encrypt(mac, null), 0, mac, 0, 8);
			}
		}
		
		if (type == MacType.COMMANDMAC) {
			// For COMMANDMAC only the final chain value gets the right-key decrypt and left-key
			// re-encrypt.
			System.arraycopy(macRight.decrypt(mac, null), 0, mac, 0, 8);
			System.arraycopy(macLeft.encrypt(mac, null), 0, mac, 0, 8);
		}
		
		return StringEnCodeTools.bcd2Str(mac);
	}
	
	/**
	 * @param args
	 * 测试：计算FULLMAC并输出
	 */
	public static void main(String[] args) throws Exception {
		MacAlgorithm macAlgorithm = new MacAlgorithm();
		
		// Example run: FULLMAC over one zero block, with a 16-byte key and a zero IV.
		String macData = macAlgorithm.mac("0000000000000000", "47454D5850524553534F53414D504C45" , "0000000000000000", 
				MacType.FULLMAC);
		
		System.out.println(macData);
	}
	
}

/*
 * Wraps a JCE Cipher for single DES or triple DES in ECB or CBC mode, with no padding. The caller
 * picks a transformation constant and a key algorithm constant, then must call initKey before
 * encrypt or decrypt, because initKey creates both the cipher and the secret key. Each encrypt or
 * decrypt call re-initialises the same cipher, so the two can be mixed on one instance. With
 * NoPadding, input must already be a whole number of 8-byte blocks, or doFinal throws.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import java.security.spec.KeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import utils.DataPadding;
import utils.KeyGenerateType;
import utils.KeyOfFactory;
import utils.StringEnCodeTools;

public class DesAlgorithm {
	/**
	 * algorithmType 算法/模式/填充
	 */
	private String algorithmType = null;
	public static final String DES_ECB = "DES/ECB/NoPadding";
	public static final String DES_CBC = "DES/CBC/NoPadding";
	public static final String DES3_ECB = "DESede/ECB/NoPadding";
	public static final String DES3_CBC = "DESede/CBC/NoPadding";
	
	/**
	 * desType 加密模式
	 */
	private String desType = null;
	public static final String DES = "DES";
	public static final String DES3 = "DESede";
	
	/**
	 * 算法密钥
	 */
	private SecretKey secretKey = null;
	
	/**
	 * 密码器
	 */
	private Cipher cipher = null;
	
	public DesAlgorithm(String algorithmType, String desType) {
		this.algorithmType = algorithmType;
		this.desType = desType;
	}
	
	public String getAlgorithmType() {
		return algorithmType;
	}

	public void setAlgorithmType(String algorithmType) {
		this.algorithmType = algorithmType;
	}

	public String getDesType() {
		return desType;
	}

	public void setDesType(String desType) {
		this.desType = desType;
	}


	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}
	
	/**
	 * 初始化密码器
	 * @param bytekey
	 * @throws Exception
	 */
	public void initKey(byte[] bytekey) throws Exception {
		// The cipher is built from algorithmType as it stands now, so a later setAlgorithmType
		// only changes which branch encrypt and decrypt take, not the cipher itself.
		cipher = Cipher.getInstance(algorithmType);
		
		//初始化密钥规则
		KeySpec desSpec = null;
		// DES3 ("DESede") matches "ede" and DES does not; DESedeKeySpec needs at least 24 key
		// bytes and DESKeySpec at least 8, otherwise an InvalidKeyException is thrown.
		if (desType.contains("ede")) {
			desSpec = new DESedeKeySpec(bytekey);
		} else {
			desSpec = new DESKeySpec(bytekey);
		}
		
		//获取密钥
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(desType);
		secretKey = keyFactory.generateSecret(desSpec);
	}
	
	public byte[] decrypt(byte[] src, byte[] iv) throws Exception {
		// 设置解密模式，非CBC模式不需要设置向量参数
		if (!algorithmType.contains("CBC")) {
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
		} else {
			IvParameterSpec ivp = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivp);
		}
		// With no padding, the output has the same length as src.
		return cipher.doFinal(src);
	}
	
	public byte[] encrypt(byte[] src, byte[] iv) throws Exception { 
		// 设置加密模式，非CBC模式不需要设置向量参数
		if (!algorithmType.contains("CBC")) {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} else {
			IvParameterSpec iv1 = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv1);
		}
		return cipher.doFinal(src);
	}
	
	/**
	 * @param args
	 * DES3_CBC加密示例
	 */
	public static void main(String[] args) {
		try {
			//待加密数据，按80倍数填充
			String initData = "E3F1A03BB3879FCCE99936E37C70B654943E0CEA81015A9D8D509B5DF1F10968";
			// The padded hex string must give a multiple of 8 bytes, as NoPadding requires.
			initData = DataPadding.padding(initData, DataPadding.PaddingModel.PADDINGMultiple80);
			
			//CBC初始向量
			byte[] ivKey = KeyOfFactory.makeKey("0000000000000000", KeyGenerateType.KEY8);
			
			//构建算法，初始化密码器
			DesAlgorithm des = new DesAlgorithm(DesAlgorithm.DES3_CBC, 
					DesAlgorithm.DES3);
			
			//初始化密码器，3DES密钥扩展为24字节
			String init = "47454D5850524553534F53414D504C45";
			des.initKey(KeyOfFactory.makeKey(init, KeyGenerateType.KEY24));
			// The hex data is turned into bytes and encrypted under 3DES-CBC with the 8-byte IV;
			// the result is printed as a string through bcd2Str.
			byte[] result = des.encrypt(StringEnCodeTools.hexStringToBytes(initData), ivKey);
			System.out.println(StringEnCodeTools.bcd2Str(result));
		} catch (Exception e) {
			// Any failure from padding, key set-up or encryption is logged at SEVERE, and nothing
			// is printed.
			Logger.getLogger(DesAlgorithm.class.getName()).log(Level.SEVERE, null, e);
		}
	}
}

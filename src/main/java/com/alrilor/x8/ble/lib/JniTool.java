/*
 * Declares native methods implemented in the X8CSupport library.
 */
package com.alrilor.x8.ble.lib;

/**
 * JNI工具 主要是DES加密
 *
 */
public class JniTool {
	public static  native void 	dcDes(ByteResult desKey, ByteResult srcData, byte resDataLen,  ByteResult ndecard, byte ntype);
	public static  native long 	InitIds();
	static {
		// Loads at class initialization, before either native method can run.
		System.loadLibrary("X8CSupport");
	}
}

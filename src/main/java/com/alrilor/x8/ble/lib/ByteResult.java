/*
 * Wraps a byte array so a call can hand back bytes through it.
 */
package com.alrilor.x8.ble.lib;

/**
 * 返回字节数据结果类
 */
public class ByteResult {
	public byte[] byteArr;
}

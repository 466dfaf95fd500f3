/*
 * Forwards each reader call unchanged to the BleManager instance obtained from
 * BleManager.getInstance for the given context.
 */
package com.alrilor.x8.ble.lib;

import android.content.Context;

/*
 * 通过这个类对BleManager进行包装，对BleManager的方法没做任何修改，
 * 只是对BleManager的方法进行转调
 */
public class BleReaderWrapper {

	public BleManager bleManager;
	public BleReaderWrapper(Context context) {
		bleManager = BleManager.getInstance(context);
	}
	
	/**
	 * Returns 0 when the device opened, otherwise a negative open error code.
	 */
	public int openWithAddress(String address, long delaytime) {
		return bleManager.openWithAddress(address, delaytime);
	}
	
	/**
	 * Returns 0 on success and a negative exchange code on failure.
	 */
	public int transCommand(byte[] order, int nLen,final byte[] result, long delaytime) {
		return bleManager.transCommand(order, nLen, result, delaytime);
	}
	
	public String getBatteryLevel(int delaytime) {
		return bleManager.getBatteryLevel(delaytime);
	}
	
	public void close() {
		bleManager.close();
	}
	
	public boolean isOpened() {
		return bleManager.isOpened();
	}

}

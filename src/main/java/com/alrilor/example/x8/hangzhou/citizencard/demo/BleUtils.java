/*
 * Wraps an activity's Bluetooth LE setup. initBLE has to run first to fetch the adapter, because
 * isEnabled and both scan methods treat a null adapter as off or do nothing.
 * requestEnableBluetooth opens the system prompt for a result under REQUEST_ENABLE_BT.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 蓝牙BLE工具：初始化、开启请求与扫描
 */
public class BleUtils {
    /** 请求开启蓝牙的requestCode，MainActivity.onActivityResult据此处理 */
    public static final int REQUEST_ENABLE_BT = 1;

    private final Activity mActivity;
    /**
     * Assigned only by initBLE after the feature check passes; a failed feature check leaves it as
     * it was.
     */
    private BluetoothAdapter mBluetoothAdapter;

    public BleUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * @return 设备不支持BLE或无蓝牙适配器时返回false
     */
    public boolean initBLE() {
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void requestEnableBluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    public void scanLeDevice(BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter != null) {
            // The same callback object must be passed to stopLeDevice to stop this scan.
            mBluetoothAdapter.startLeScan(callback);
        }
    }

    public void stopLeDevice(BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }
}

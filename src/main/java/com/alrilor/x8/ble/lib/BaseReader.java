package com.alrilor.x8.ble.lib;

import android.content.Context;

/**
 * 蓝牙读卡器类型
 *
 */
public class BaseReader implements IBaseReader {
    public BleManager mBLEManage;
    public BaseReader(Context context) {
        mBLEManage=BleManager.getInstance(context);
    }

    /**
     * 通过MAC地址打开设备
     * @param address MAC address of BLE device.
     * @return 返回打开设备状态 0表示打开成功 小于0表示失败
     */
    @Override
    public int openWithAddress(String address, long delaytime) {
        return mBLEManage.openWithAddress(address, delaytime);
    }

    /**
     * 向读卡器发指令
     * @param order 命令
     * @param nLen 命令长度
     * @param result 返回结果 返回的数据是byte数组
     * @return 返回结果的状态 0表示成功 小于0表示失败
     */
    @Override
    public int transCommand(byte[] order, int nLen, byte[] result,long delaytime) {
        return mBLEManage.transCommand(order,nLen,result,delaytime);
    }

    /**
     * 获取电池电量
     * @return 返回电量
     */
    @Override
    public String getBatteryLevel(long delaytime) {
        return mBLEManage.getBatteryLevel(delaytime);
    }

    /**
     * 关闭设备
     */
    @Override
    public void close() {
         mBLEManage.close();
    }

    /**
     * 判断设备是否已打开
     */
    @Override
    public boolean isOpened() {
        return mBLEManage.isOpened();
    }
}

/*
 * Declares the reader contract: open by address, exchange commands, read battery, query and close
 * the connection.
 */
package com.alrilor.x8.ble.lib;

/**
 * 打开设备/向读卡器发指令/获取电量等的接口
 *
 */
public interface IBaseReader {

    int openWithAddress(final String address, final long delaytime);
    /** 向读卡器发指令*/
    int transCommand(final byte[] orderbtyes, int len, final byte[] result, final long delaytime);
    /** 获取电量*/
    String getBatteryLevel(final long delaytime);
    /**连接状态*/
    boolean isOpened();
    void close();
}

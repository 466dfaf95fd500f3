/*
 * Defines integer codes for reader connection states, device-open results and command-exchange
 * failures; open success is 0 and every failure code is negative.
 */
package com.alrilor.x8.ble.lib;

/**
 * 返回结果错误码
 */
public class BaseStateCode {

	//连接状态
	public static final int CONN_STATE_NONE = -1;
	/**
	 * Connection states run 0, 1, 2 as the link goes from disconnected through connecting to
	 * connected, with -1 meaning no state.
	 */
	public static final int CONN_STATE_DISCONNECTED = 0;
	public static final int CONN_STATE_CONNECTING = 1;
	public static final int CONN_STATE_CONNECTED = 2;

	//打开设备时的错误返回码 open
    /** 打开设备时的错误返回码：打开成功*/
    public static final int OPEN_ERROR_SUCCESS = 0;
    /** 打开设备时的错误返回码：其它错误*/
    public static final int OPEN_ERROR_FAILED = -1;
    /** 打开设备时的错误返回码：超时*/
    public static final int OPEN_ERROR_TIMEOUT = -2;
    /** 打开设备时的错误返回码：地址无效*/
    public final static int OPEN_ERROR_INVALID_ADDRESS = -3;
    /** 打开设备时的错误返回码：蓝牙初始化失败*/
    public final static int OPEN_ERROR_INIT = -4;
    /** 打开设备时的错误返回码：设置中蓝牙未开启*/
    public final static int OPEN_ERROR_BLUETOOTH_OFF = -5;
    /** 打开设备时的错误返回码：Remote设备获取失败*/
    public final static int OPEN_ERROR_GET_REMOTE_DEVICE = -6;
    /** 打开设备时的错误返回码：请求连接失败*/
    public final static int OPEN_ERROR_REQUEST_CONNECT = -7;
    /** 打开设备时的错误返回码：请求Service失败*/
    public final static int OPEN_ERROR_REQUEST_FINDSERVICE = -8;
    /** 打开设备时的错误返回码：设备识别（非X8Ble设备）失败，可能是同名的其它设备*/
    public final static int OPEN_ERROR_DEVICE_IDENTIFY = -9;

	//消息交换错误 orders
	public static final int ORDER_EXCHANGE_TIMEOUT = -1;
	/**
	 * Exchange codes -1 and -2 reuse open-code values, so a code is read by the call that returned
	 * it.
	 */
	public static final int ORDER_EXCHANGE_INVALID_PARAM = -2;
}
